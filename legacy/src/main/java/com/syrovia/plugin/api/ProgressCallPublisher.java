/*
 * Registers progress listeners under long ids that removeListener takes back.
 */
package com.syrovia.plugin.api;

public interface ProgressCallPublisher {

        long addListener(ProgressCallListener listener);
        void removeListener(long idListener);

}
