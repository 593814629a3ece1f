package com.bradano.xunhangwang;

import org.junit.After;
import org.junit.Before;

import backend.Backend;

/** Base of the tests that run the app against a fresh backend stand-in. */
public abstract class BackendTest {
	protected Backend backend;

	@Before
	public void startBackend() throws Exception {
		backend = AppDriver.startBackend();
	}

	@After
	public void stopBackend() {
		backend.stop();
	}
}
