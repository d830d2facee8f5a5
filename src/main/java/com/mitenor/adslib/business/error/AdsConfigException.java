/*
 * Unchecked exception for invalid SDK configuration, such as an empty aid.
 */
package com.mitenor.adslib.business.error;

public class AdsConfigException extends RuntimeException  {
    public AdsConfigException(String reason) {
        super(reason);
    }
}
