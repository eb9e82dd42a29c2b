package com.emc.ecs.api.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class CommandResultTest {

	@Test
	void codesMapBothWaysAndEachHasAText() {
		ResourceBundle texts = ResourceBundle.getBundle("com.emc.ecs.api.net.codes");
		for (ResultCode resultCode : ResultCode.values()) {
			assertEquals(resultCode, ResultCode.getByCode(resultCode.getCode()));
			// the program shows every code it gets through this bundle; a missing text throws
			texts.getString(resultCode.name());
		}
		assertEquals(ResultCode.ERROR, ResultCode.getByCode(-7));
	}

	@Test
	void listenersRunOnceTheResultIsThere() throws Exception {
		List<ResultCode> seen = new ArrayList<ResultCode>();
		FutureCommandResult<Response> future = new FutureCommandResult<Response>();
		future.addListener(result -> seen.add(result.getResultCode()), Runnable::run);
		assertEquals(0, seen.size());

		future.complete(ResultCode.PENDING, null);
		// a later answer doesn't change the result
		future.complete(ResultCode.ERROR, null);
		assertEquals(ResultCode.PENDING, future.get().getResultCode());
		assertEquals(List.of(ResultCode.PENDING), seen);

		// a listener added to a finished result runs at once
		FutureCommandResult<Response> failed = FutureCommandResult.immediate(ResultCode.NOT_CONNECTED);
		failed.addListener(result -> seen.add(result.getResultCode()), Runnable::run);
		assertEquals(List.of(ResultCode.PENDING, ResultCode.NOT_CONNECTED), seen);
		assertNull(failed.get().getResponse());
	}
}
