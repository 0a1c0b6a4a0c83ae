/*
 * A FileProvider registered under this package's own class name; it adds no behavior of its own.
 */
package com.mitavik.ocrsdk;

import android.support.v4.content.FileProvider;

public class BCSFileProvider extends FileProvider {
}
