package com.syvavex.base.utils;

/**
 * The application's sharing helper (BaseApplication.getSharingHelperClass()); this app shares
 * nothing, so it has no members.
 */
public class SharingHelper {
}
