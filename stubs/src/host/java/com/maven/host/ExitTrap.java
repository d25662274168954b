/*
 * Turns System.exit reached from app code into an ExitException carrying the status.
 */
package com.maven.host;

import java.security.Permission;

/**
 * Host stand-in for process exit: a SecurityManager that turns System.exit into an
 * ExitException, so a test lives through PlaybackService.onDestroy's System.exit(0).
 * Only an exit asked for by the app's code is trapped (the test runner still ends normally);
 * every other permission is granted.
 */
public class ExitTrap extends SecurityManager {

    /** Thrown in place of ending the process; status is the exit code asked for. */
    public static class ExitException extends SecurityException {
        public final int status;

        public ExitException(int status) {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }

    private static ExitTrap installed;

    /** Puts the trap in place once for the whole test run. */
    @SuppressWarnings("removal")
    public static synchronized void install() {
        if (installed == null) {
            installed = new ExitTrap();
            System.setSecurityManager(installed);
        }
    }

    @Override
    public void checkExit(int status) {
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            String name = frame.getClassName();
            if (name.startsWith("com.maven.") && !name.startsWith("com.maven.host.")) {
                throw new ExitException(status);
            }
        }
    }

    /**
     * Empty, so every permission is granted, unlike the JDK SecurityManager's policy check.
     */
    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
    }
}
