/*
 * Single-method service interface, kept by @Keep through code shrinking.
 */
package com.telralix.utilsone.reporter;

import androidx.annotation.Keep;

@Keep
public interface ReporterService {

    public void initializeService();

}
