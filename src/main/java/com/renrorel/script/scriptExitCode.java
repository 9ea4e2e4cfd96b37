/*
 * Plain holder of the status and message a script leaves behind; the task reads the status after
 * an error hook to decide what happens next.
 */
package com.renrorel.script;

/**
 * The status and message a script leaves behind (bean "result").
 */
public class scriptExitCode
{
   private int    status;
   private String message;

   public void setStatus(int status)
   {
      this.status = status;
   }

   public int getStatus()
   {
      return status;
   }

   public void setMessage(String message)
   {
      this.message = message;
   }

   public String getMessage()
   {
      return message;
   }
}
