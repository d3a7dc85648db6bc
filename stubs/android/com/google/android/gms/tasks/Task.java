// Stand-in for Play services' Task (com.google.android.gms.tasks): the sign-in host can't be had
// here. The tasks of the sign-in stand-in are already complete when handed out; listeners are
// called on the main thread, posted as the real library does.
package com.google.android.gms.tasks;

import android.app.Activity;

public abstract class Task<TResult> {

    public abstract TResult getResult();

    /**
     * Throws the task's failure when it is of the given type.
     */
    public abstract <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X;

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    public abstract Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener);
}
