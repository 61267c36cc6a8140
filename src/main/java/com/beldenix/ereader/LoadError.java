/*
 * Records a load failure, keeping only the severity level from its arguments.
 */
package com.beldenix.ereader;

public class LoadError {

    Global.errorLevel level;

    LoadError(Exception exc, int messageResource, String methodName,
              Global.errorLevel level){
        this.level = level;
    }
}
