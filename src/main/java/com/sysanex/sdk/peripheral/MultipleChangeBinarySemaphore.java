package com.sysanex.sdk.peripheral;

import java.util.concurrent.Semaphore;

/**
 * The one-permit semaphore that paces a batch of writes: each write's result releases it, and
 * changeFailed(), read once after each acquire, tells whether that write failed.
 */
public interface MultipleChangeBinarySemaphore {

	void setBinarySemaphore(Semaphore semaphore);

	Semaphore getBinarySemaphore();

	boolean changeFailed();

	void releaseWithFailure();
}
