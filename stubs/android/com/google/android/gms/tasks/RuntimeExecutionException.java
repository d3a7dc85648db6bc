// Stand-in for Play services' RuntimeExecutionException: what getResult throws for a failed task
// whose failure is not of the asked type.
package com.google.android.gms.tasks;

public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
