// Stand-in for Play services' Task: every task here is complete when it is made, so each listener
// runs as it is added.
package com.google.android.gms.tasks;

public final class Task<TResult>
{
	private final TResult result;
	private final Exception exception;

	private Task(TResult result, Exception exception)
	{
		this.result = result;
		this.exception = exception;
	}

	public static <TResult> Task<TResult> forResult(TResult result)
	{
		return new Task<>(result, null);
	}

	public static <TResult> Task<TResult> forException(Exception exception)
	{
		return new Task<>(null, exception);
	}

	public boolean isSuccessful()
	{
		return exception == null;
	}

	/**
	 * A failed task gives null here, whereas the library's getResult throws a
	 * RuntimeExecutionException.
	 */
	public TResult getResult()
	{
		return result;
	}

	public Exception getException()
	{
		return exception;
	}

	public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener)
	{
		if (isSuccessful())
		{
			listener.onSuccess(result);
		}
		return this;
	}

	public Task<TResult> addOnFailureListener(OnFailureListener listener)
	{
		if (!isSuccessful())
		{
			listener.onFailure(exception);
		}
		return this;
	}

	public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener)
	{
		listener.onComplete(this);
		return this;
	}
}
