package com.brineno.Mp3.Dangdut.Koplo.Offline;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * The start: runs StartScreen, which launches the app the way Android's launcher does.
 * Usage: java StartMain ["Dashboard entry" ...] (or -Dstart.entries="a,b" through Maven).
 */
public final class StartMain {
    private StartMain() {
    }

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("start.entries", String.join(",", args));
        }
        Result result = JUnitCore.runClasses(StartScreen.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
