/*
 * Declares an unmodified FileProvider subclass so the app has its own provider type.
 */
package com.sap.cloud4custex;

import android.support.v4.content.FileProvider;

public class AuroraFileProvider extends FileProvider {}
