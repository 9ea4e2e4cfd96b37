/*
 * Speaks a line protocol to an external debugger: each outgoing message is one line starting with
 * a verb such as INIT, SWITCH, MSG, BREAK or CLOSE, sent only while a socket is open. debugConnect
 * must succeed first. setScriptEngine, setLog and setTask supply what debugBreak uses to evaluate
 * expressions against the task's current entry. debugClose sends CLOSE and drops the socket, so
 * later calls do nothing.
 */
package com.renrorel.util;

import com.renrorel.TaskInterface;
import com.renrorel.rsLog;
import com.renrorel.script.scriptEngine;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Connection to the debugger program, a line-based TCP peer (localhost:5151, or the system
 * properties com.renrorel.debugHost/com.renrorel.debugPort). At a break it takes commands
 * until "go": "eval EXPR" answers "RESULT value" or "ERROR message".
 */
public class DebugServer
{
   private String name;
   private Socket socket;
   private BufferedReader in;
   private PrintWriter out;
   private scriptEngine engine;
   private rsLog log;
   private Object task;

   public DebugServer(String name)
   {
      this.name = name;
   }

   /* Connects to the debugger on the given port, or the configured one when it is not above 0;
    * false when nobody listens
    */
   public boolean debugConnect(int tcpPort)
   {
      String host = System.getProperty("com.renrorel.debugHost","localhost");
      // A positive argument wins; otherwise the property is parsed, and a non-numeric value throws
      // here instead of returning false.
      int port = tcpPort > 0 ? tcpPort : Integer.parseInt(System.getProperty("com.renrorel.debugPort","5151"));
      try
      {
         socket = new Socket(host,port);
         in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
         out = new PrintWriter(socket.getOutputStream(),true);
         return true;
      }
      catch (Exception e)
      {
         // Leaving socket null keeps isConnected false, which turns every send into a no-op.
         socket = null;
         return false;
      }
   }

   public boolean isConnected()
   {
      return socket != null;
   }

   public void setScriptEngine(scriptEngine engine)
   {
      this.engine = engine;
   }

   public void setLog(rsLog log)
   {
      this.log = log;
   }

   public void setTask(Object task)
   {
      this.task = task;
   }

   public void debugInit()
   {
      send("INIT " + name);
   }

   public void switchTo(String component)
   {
      send("SWITCH " + component);
   }

   public void debugMsg(Object msg)
   {
      send("MSG " + msg);
   }

   /* Waits for "go" (or the debugger closing), answering eval commands meanwhile
    */
   public void debugBreak(Object msg) throws Exception
   {
      if (!isConnected())
         return;
      send("BREAK " + msg);
      // The work bean is declared only when the task is a TaskInterface with a result, so eval can
      // inspect the current entry at the break.
      if (engine != null && task instanceof TaskInterface && ((TaskInterface)task).getResult() != null)
         engine.declareBean("work",((TaskInterface)task).getResult());

      String line;
      // Surrounding blanks around "go" still resume; any line not starting with "eval " gets an
      // ERROR reply and the wait goes on.
      while ((line = in.readLine()) != null && !line.trim().equals("go"))
      {
         if (!line.startsWith("eval "))
            send("ERROR unknown command: " + line);
         else if (engine == null)
            send("ERROR no script engine");
         else
         {
            try
            {
               // substring(5) drops the "eval " prefix, e.g. "eval 1+1" evaluates "1+1", and the
               // value goes back after RESULT.
               send("RESULT " + engine.eval(line.substring(5)));
            }
            catch (Exception e)
            {
               send("ERROR " + e.getMessage());
            }
         }
      }
      // A null line means the debugger closed its side, so the connection is dropped and the run
      // continues without it.
      if (line == null)
         debugClose();
   }

   public void debugClose()
   {
      debugClose(name);
   }

   public void debugClose(String name)
   {
      if (!isConnected())
         return;
      send("CLOSE " + name);
      try
      {
         socket.close();
      }
      catch (Exception e)
      { }
      // Clearing socket is what marks the connection as closed; errors while closing are ignored.
      socket = null;
   }

   private void send(String line)
   {
      if (!isConnected())
         return;
      if (log != null)
         log.logmsg("Debugger <- " + line);
      out.println(line);
   }
}
