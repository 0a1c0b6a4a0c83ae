/*
 * Empty FileProvider subclass that ShowFilePlugin uses for content URIs.
 */
package com.sap.byd.cod.showfileplugin;

import android.support.v4.content.FileProvider;

public class ShowFileProvider extends FileProvider {
 }
