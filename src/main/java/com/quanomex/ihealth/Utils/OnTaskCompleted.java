package com.quanomex.ihealth.Utils;

/**
 * Callback to pass a response string
 */
public interface OnTaskCompleted {
     /**
      * Implementations receive the response text exactly as the task produced it.
      */
     void onCompleted(String response);

}
