/*
 * Callback told of exclusion events carrying removed JVM property names.
 */
package com.torronix.enterprise.testacceleration.client.e;

public interface SanitizerListener {

    void onExclusion(ExclusionEvent event);
}
