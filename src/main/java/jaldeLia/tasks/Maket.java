/*
 * Task subclass that discards every parameter and always returns 0 from Execute.
 */
package jaldeLia.tasks;

import java.util.Date;

public class Maket extends Task {
    public void setParam(String ParamName,String Val){    }
    public int Execute(Date stopTime) throws Exception {
        return 0;
    }
}
