package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.app.Application;

/**
 * Stand-in for the push messaging service's Application: a plain Application, it registers for no
 * push messages.
 */
public class AirBopApplication extends Application {
}
