package com.emc.ecs.api.net;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.emc.ecs.api.concurrency.IFutureListener;

/**
 * The pending result of a command. The connection completes it once when the MDM answers; listeners
 * run on their executor then, or at once if it is already complete.
 */
public class FutureCommandResult<T extends Response> implements Future<CommandResult<T>> {

	private final CompletableFuture<CommandResult<T>> future = new CompletableFuture<CommandResult<T>>();

	/**
	 * @return a result that is already complete with this code and no response
	 */
	public static <T extends Response> FutureCommandResult<T> immediate(ResultCode resultCode) {
		FutureCommandResult<T> result = new FutureCommandResult<T>();
		result.complete(resultCode, null);
		return result;
	}

	/**
	 * @return false if it was already complete
	 */
	public boolean complete(CommandResult<T> result) {
		return future.complete(result);
	}

	public boolean complete(final ResultCode resultCode, final T response) {
		return complete(new CommandResult<T>() {
			@Override
			public ResultCode getResultCode() {
				return resultCode;
			}

			@Override
			public T getResponse() {
				return response;
			}
		});
	}

	public void addListener(final IFutureListener<CommandResult<T>> listener, final Executor executor) {
		future.thenAccept(result -> executor.execute(() -> listener.onReady(result)));
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return future.cancel(mayInterruptIfRunning);
	}

	@Override
	public boolean isCancelled() {
		return future.isCancelled();
	}

	@Override
	public boolean isDone() {
		return future.isDone();
	}

	@Override
	public CommandResult<T> get() throws InterruptedException, ExecutionException {
		return future.get();
	}

	@Override
	public CommandResult<T> get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return future.get(timeout, unit);
	}
}
