package com.privavik.pulse.compatibility;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.List;

/**
 * A file lock on the install folder of a profile. It is held until the VM exits.
 */
public class ProfileLock {

	private static final List<ProfileLock> HELD = new ArrayList<ProfileLock>();

	private final FileLock lock;

	private ProfileLock(FileLock lock) {
		this.lock = lock;
	}

	/**
	 * Tries the lock up to the given number of attempts, one second apart.
	 */
	public static ProfileLock getProfileLock(File installFolder, int attempts) throws LockFailedException {
		File lockFile = new File(installFolder, ".pulse.lock"); //$NON-NLS-1$
		Throwable cause = null;
		for (int i = 0; i < attempts; i++) {
			try {
				RandomAccessFile file = new RandomAccessFile(lockFile, "rw"); //$NON-NLS-1$
				FileLock lock = null;
				try {
					lock = file.getChannel().tryLock();
				} catch (OverlappingFileLockException e) {
					cause = e;
				}
				if (lock != null) {
					ProfileLock profileLock = new ProfileLock(lock);
					synchronized (HELD) {
						HELD.add(profileLock);
					}
					return profileLock;
				}
				file.close();
				if (i + 1 < attempts)
					Thread.sleep(1000);
			} catch (IOException e) {
				cause = e;
			} catch (InterruptedException e) {
				break;
			}
		}
		throw new LockFailedException("Install folder is locked by another holder: " + installFolder, cause); //$NON-NLS-1$
	}
}
