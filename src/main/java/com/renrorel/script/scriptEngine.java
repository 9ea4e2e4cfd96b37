/*
 * Wraps one BSF scripting engine for a chosen language and manages the Java objects that scripts
 * see as named beans. Static beans, including the scriptExitCode published as "result", stay until
 * clearAll or terminate. Ordinary beans are dropped when the outermost exec or call returns. The
 * inExec counter tracks nested runs so that clear waits for the outermost one. Both run methods
 * reset the exit code first and rethrow the Java exception a script raised. terminate nulls the
 * manager and engine, so exec, call and bean declaration cannot be used after it.
 */
package com.renrorel.script;

import com.renrorel.function.systemFunctions;
import com.renrorel.function.userFunctions2;
import com.ibm.bsf.BSFEngine;
import com.ibm.bsf.BSFException;
import com.ibm.bsf.BSFManager;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;
import java.util.Vector;

import org.mozilla.javascript.NativeJavaObject;

public class scriptEngine
{
   private BSFManager manager;
   private BSFEngine  engine;
   private String     language;
   private Vector     beans;
   private Vector     staticBeans;
   /**
    * Name of the self object that engine.call invokes functions on: "Me" for vbscript, "this" for
    * every other language.
    */
   private String     object;
   private String     name;
   private boolean    needConversion;
   /**
    * Nesting depth of exec and call; ordinary beans are only cleared when this is back at zero.
    */
   private int        inExec;
   private userFunctions2 user;
   private scriptExitCode exitcode;

   public scriptEngine(String lang) throws BSFException
   {
      needConversion = false;
      inExec = 0;
      user = new userFunctions2();
      exitcode = new scriptExitCode();

      // A null language defaults to javascript; otherwise the name is lower-cased so the engine
      // lookup and later comparisons see one spelling.
      if (lang == null)
         language = "javascript";
      else
         language = lang.toLowerCase();

      manager = new BSFManager();
      engine = manager.loadScriptingEngine(language);
      beans = new Vector();
      staticBeans = new Vector();

      if (language.compareToIgnoreCase("vbscript") == 0)
         object = "Me";
      else
         object = "this";

      name = "scriptEngine-" + language;
      // The exit code is a static bean, so every script can reach it as result and it survives the
      // clear after each run.
      declareStaticBean("result",exitcode);

      if (language.equalsIgnoreCase("perlscript") || 
          language.equalsIgnoreCase("vbscript")   ||
          language.equalsIgnoreCase("jscript"))
         needConversion = true;
   }

   public void declareUserFunctions() throws Exception
   {
      systemFunctions.declareUserFunctions(this);
   }

   public String getLanguage()
   {
      return language;
   }

   public scriptExitCode getExitCode()
   {
      return exitcode;
   }

   public BSFManager getManager()
   {
      return manager;
   }

   /**
    * The declared class is the bean's runtime class, so a null bean throws; static beans are only
    * removed by undeclareStaticBean, clearAll or terminate.
    */
   public void declareStaticBean(String name, Object bean) throws BSFException
   {
      manager.declareBean(name,bean,bean.getClass());
      staticBeans.add(name);
   }
   
   public void declareStaticBean(String name, Object bean, Class cls) throws BSFException
   {
      manager.declareBean(name,bean,cls);
      staticBeans.add(name);
   }
   
   public void undeclareStaticBean(String name) throws BSFException
   {
      if (staticBeans.contains(name))
      {
         manager.undeclareBean(name);
         staticBeans.remove(name);
      }
   }

   /**
    * Redeclaring a name first undeclares the old bean, so each name appears once in beans and the
    * new object replaces the old.
    */
   public void declareBean(String name, Object bean) throws BSFException
   {
      if (beans.contains(name))
      {
         undeclareBean(name);
      }
      manager.declareBean(name,bean,bean.getClass());
      beans.add(name);
   }
   
   public void declareBean(String name, Object bean, Class cls) throws BSFException
   {
      if (beans.contains(name))
      {
         undeclareBean(name);
      }
      manager.declareBean(name,bean,cls);
      beans.add(name);
   }
   
   /**
    * Names not declared through declareBean are ignored, and a BSFException from the manager is
    * swallowed.
    */
   public void undeclareBean(String name)
   {
      try
      {
         if (beans.contains(name))
         {
            manager.undeclareBean(name);
            beans.remove(name);
         }
      }
      catch (BSFException e1)
      { }
   }

   /**
    * Unlike exec and call, this neither resets the exit code nor counts in inExec, so no beans are
    * cleared after it.
    */
   public Object eval(String script) throws Exception
   {
      return engine.eval("debugger",0,0,script);
   }

   /**
    * Resets the exit code to status 1 and an empty message before running, so a result left by an
    * earlier run is not seen.
    */
   public Object call(String name, Object args[]) throws Exception
   {
      exitcode.setStatus(1);
      exitcode.setMessage("");
      try
      {
         inExec++;
         Object obj = engine.call(object,name,args);
         inExec--;
         clear();
         return obj;
      }
      catch (BSFException e1)
      {
         inExec--;
         clear();
         // BSF carries a Java exception raised inside the script as its target. A NativeJavaObject
         // wrapper is unwrapped, and an Exception is rethrown as itself so callers can catch its
         // real type. Any other target, such as an Error, falls through to the BSFException.
         if (e1.getTargetException() != null)
         {
            Object target = e1.getTargetException();
            if (target instanceof NativeJavaObject)
               target = ((NativeJavaObject)target).unwrap();
            if (target instanceof Exception)
               throw (Exception)target;
         }
         throw e1;
      }
   }

   public void exec(Object script) throws Exception
   {
      exec(script,name);
   }

   /**
    * name is passed to BSF as the source name of the script.
    */
   public void exec(Object script, String name) throws Exception
   {
      exitcode.setStatus(1);
      exitcode.setMessage("");

      try 
      {
         inExec++;
         engine.exec(name,0,0,script);
         inExec--;
         clear();
      }
      catch (BSFException e1)
      {
         inExec--;
         clear();
         if (e1.getTargetException() != null)
         {
            Object target = e1.getTargetException();
            if (target instanceof NativeJavaObject)
               target = ((NativeJavaObject)target).unwrap();
            if (target instanceof Exception)
               throw (Exception)target;
         }
         throw e1;
      }
   }

   /**
    * Called after every exec and call. It returns at once while an outer run is still active, so
    * beans declared for that run stay visible to nested scripts. Otherwise it undeclares ordinary
    * beans from the front of the list until none remain.
    */
   public void clear()
   {
      if (inExec>0)
         return;
      while (!beans.isEmpty())
         undeclareBean((String)beans.firstElement());
   }

   public void clearAll()
   {
      clear(beans);
      clear(staticBeans);
   }

   /**
    * Undeclares every name in v through the manager, ignoring failures, and then empties v whether
    * or not each undeclaration succeeded.
    */
   public void clear(Vector v)
   {
      Vector c = (Vector) v.clone();
      for (int i=0; i<c.size(); i++)
         try
         {
            manager.undeclareBean((String)c.get(i));
         }
         catch (BSFException e1)
         { }
      v.removeAllElements();
   }
   
   public void terminate()
   {
      clearAll();
      if (engine != null)
      {
         try
         {
            // terminate is looked up reflectively on the engine's concrete class.
            // getDeclaredMethod finds only a no-argument method declared on that class itself, and
            // any failure, including its absence, is ignored.
            Method m = engine.getClass().getDeclaredMethod("terminate",null);
            if (m != null)
               m.invoke(engine,null);
         }
         catch (Throwable t)
         {
         }
      }
      manager = null;
      engine = null;
      user = null;
      exitcode = null;
   }

   /**
    * Returns the marker that begins a script, written in this language's line-comment syntax; any
    * language not listed gives null.
    */
   public String getScriptPrefix()
   {
      if (language.equalsIgnoreCase("javascript")  ||
          language.equalsIgnoreCase("beanshell")   ||
          language.equalsIgnoreCase("jscript"))
         return "//@script";
      if (language.equalsIgnoreCase("vbscript"))
         return "''@script";
      if (language.equalsIgnoreCase("perlscript") ||
          language.equalsIgnoreCase("asperl"))
         return "##@script";
      
      return null;
   }

   /**
    * Each line of list names a file or URL, and each is loaded and run through exec in order, so
    * an exception stops the remaining includes; blank lines are skipped because StringTokenizer
    * merges consecutive delimiters.
    */
   public void includeScript(String list) throws Exception
   {
      StringTokenizer st = new StringTokenizer(list,"\r\n");
      while (st.hasMoreTokens())
      {
         String file = st.nextToken();
         exec(loadFile(file));
      }
   }

   public String loadFile(String file) throws Exception
   {
      BufferedReader br = null;
      StringBuffer script = new StringBuffer();
      
      // The name is tried first as a URL; if that fails for any reason br stays null, and the name
      // is opened as a local file path, whose errors do propagate.
      try 
      {
         URL url = new URL(file);
         URLConnection conn = url.openConnection();
         br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
      }
      catch (Exception e2)
      { }
      
      if (br == null)
         br = new BufferedReader(new FileReader(file));
      
      String line;
      try
      {
         // Every line, the last included, gets a "\n", whatever line ending the source used.
         while ((line=br.readLine()) != null)
         {
            script.append(line);
            script.append("\n");
         }
      }
      finally
      {
         br.close();
      }
   
      return script.toString();
   }

   /**
    * Passes the script to translateString with Cp1252 and writes the original to script.txt and
    * the result to script.utf as UTF-8 in the working directory; any failure prints a message and
    * returns the script unchanged.
    */
   public Object convert(String script)
   {
      try
      {
         String newscript = user.translateString(script,null,"Cp1252");
         FileWriter fw = new FileWriter("script.txt");
         fw.write(script);
         fw.close();
         Writer w = new OutputStreamWriter(new FileOutputStream("script.utf"),"UTF8");
         w.write(newscript);
         w.close();
         return newscript;
      }
      catch (Exception e)
      {
         System.out.println("Unable to convert to Cp1252");
      }
      return script;
   }

   /**
    * If terminate was never called, the engine is still shut down here through the same reflective
    * terminate lookup.
    */
   protected void finalize() throws Throwable
   {
      if (engine != null)
      {
         try
         {
            Method m = engine.getClass().getDeclaredMethod("terminate",null);
            if (m != null)
               m.invoke(engine,null);
         }
         catch (Throwable t)
         {
         }
         engine = null;
      }
      super.finalize();
   }
}
