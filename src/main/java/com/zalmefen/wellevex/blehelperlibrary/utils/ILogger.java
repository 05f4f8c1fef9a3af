/*
 * Declares logging calls taking a level plus a string, or a string-resource format with arguments.
 */
package com.zalmefen.wellevex.blehelperlibrary.utils;

import android.support.annotation.StringRes;

public interface ILogger {

    void log(int level, String tag);

    void log(int level, @StringRes int format, Object... args);
}
