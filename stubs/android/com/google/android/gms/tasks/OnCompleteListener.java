// Stand-in for Play services' OnCompleteListener: the sign-in host can't be had here.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
