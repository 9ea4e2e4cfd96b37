package com.renrorel.switchboard;

import com.renrorel.connector.rscConnector;
import com.renrorel.connector.rscStreamConnector;
import com.renrorel.entry.Entry;
import com.renrorel.entry.EntryFilter;
import com.renrorel.exceptions.rseAbortAL;
import com.renrorel.function.systemFunctions;
import com.renrorel.parser.rspParser;
import com.renrorel.parser.rspParserInterface;
import com.renrorel.rsStats;
import com.renrorel.rscTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Runs the configured actions of one Switchboard entry against an event; config holds the entry's
 * settings, and each action inside it is a TreeMap keyed by "action".
 */
public class SwitchboardAction {

	/*
	 * These numbers are used throughout the Switchboard to reference actions
	 */
	public static final int CMD_RUN_AL=1;
	public static final int CMD_APPLY_PARSER=2;
	public static final int CMD_EXEC_SCRIPT=3;
	public static final int CMD_SET_VALUE=4;
	public static final int CMD_DEL_VALUE=5;
	public static final int CMD_TERMINATE=6;
	public static final int CMD_DUMP_EVENT=7;
	public static final int CMD_RUN_EH=8;
	public static final int CMD_PARSER_READ = 9;
	public static final int CMD_PARSER_WRITE = 10;

	/*
	 *  Do not change the order of this... If you do then devise
	 *  a different way of modifying CMD_*
	 */
	public static final String CMD_NAMES[] = { 
		"Run AssemblyLine",
		"Apply Parser", 
		"Custom Script", 
		"Set Property/Attribute",
		"Remove Property/Attribute", 
		"Terminate Handler", 
		"Dump Event Object",
		"Run EventHandler",
		"Parser Read",
		"Parser Write"
	};
	
	private TreeMap config;
	private Switchboard task;
	private boolean matchedFail=false;
	private Boolean debugMode;
	private Boolean isEnabled;
	
	public SwitchboardAction(Switchboard task,TreeMap config) {
		this.config = config;
		this.task=task;
	}

	/**
	 * This method translates the action name as found in the Action def
	 * @param name
	 * @return
	 */
	public static int getCommand(String name) {
		for (int i = 0; i < CMD_NAMES.length; i++) {
			if (CMD_NAMES[i].equalsIgnoreCase(name)) {
				return i + 1;
			}
		}
		// Zero matches no case in executeAction, so an unknown action name is logged and otherwise
		// skipped.
		return 0;
	}
	
	public String getName() {
		return (String)config.get("name");
	}

	public boolean isDebug() {
		if ( debugMode == null )
			debugMode = new Boolean(!getConfigBoolean("debugBreak"));
			
		return debugMode;
	}

	/**
	 * Enabled unless "disableAction" is exactly "true"; the result is cached on first call.
	 */
	public boolean isEnabled() {
		if ( isEnabled == null )
			isEnabled = new Boolean(getConfigBoolean("disableAction"));
			
		return isEnabled;
	}

	/**
	 * Returns false when the key is set to "true", otherwise true
	 * @param key
	 * @return
	 */
	private boolean getConfigBoolean(String key) {
		String value = (String)config.get(key);
		
		if ( value != null && value.equals("true") ) 
			return false;
		
		return true;
	}

	/**
	 * This method executes the filter conditions and returns the result
	 * @param event
	 * @return
	 * @throws Exception when something goes wrong
	 */
	public boolean match(Entry event) throws Exception {
		// Conditions must all hold unless "matchAny" is "true" in any case.
		String matchAny = (String)config.get("matchAny");
		if ( matchAny == null ) 
			matchAny="false";
		
		EntryFilter filter = new EntryFilter((Vector)config.get("conditions"),
				matchAny.equalsIgnoreCase("true"));
		
		filter.setScriptEngine(task.getScriptEngine());
		boolean match = filter.match(event);
		
		// A failed match still reports true when "actionsFail" is non-empty, so execute runs that
		// list instead.
		matchedFail=false;
		if ( !match && config.get("actionsFail") != null && ((Vector)config.get("actionsFail")).size() > 0 ) {
			matchedFail=true;
			return true;
		}

		return match;
	}

	public boolean consumeEvent() {
		String value = (String)config.get("consumeEvent");
		if ( value != null && value.equals("true")) 
			return true;
		return false;
	}

	/**
	 * With no error handlers the original exception is rethrown unchanged.
	 */
	public void executeErrorHandler(Entry event,Exception exception) throws Exception {
		Vector errorHandlers = (Vector)config.get("errorHandlers");
		if ( errorHandlers == null || errorHandlers.size() == 0 ) {
			task.debug("SwitchboardAction: No error handlers");
			throw exception;
		}
		
		task.debug("SwitchboardAction: Execute error handlers");
		
		for (int i=0;i<errorHandlers.size();i++) {
			/*
			 * make the exception object visible as a bean while the
			 * handler runs, then remove it again
			 */
			task.getScriptEngine().declareBean("error",exception);
			executeAction(event,(TreeMap)errorHandlers.elementAt(i));
			task.getScriptEngine().undeclareBean("error");
		}
		
	}
	
	/**
	 * This method executes the defined actions
	 * @param event
	 * @throws Exception
	 */
	public void execute(Entry event) throws Exception {
		// Which list runs depends on the last match result, so match must be called first.
		Vector actions = null;
		
		if ( this.matchedFail )
			actions = (Vector)config.get("actionsFail");
		else
			actions = (Vector)config.get("actions");
		
		task.debug("SwitchboardAction: Execute actions in " + 
				(matchedFail ? "Condition False" : "Condition True")	);
			
		for (int i=0;actions != null && i<actions.size();i++) 
			executeAction(event,(TreeMap)actions.elementAt(i));
	}

	/**
	 * @param event
	 * @param action
	 * @throws Exception
	 */
	public Object executeAction(Entry event,TreeMap action) throws Exception {
		int command = getCommand((String)action.get("action"));
		task.logmsg("executeAction: "+action.get("action"));
		// CMD_TERMINATE throws rather than breaking, stopping the remaining actions with the
		// "exit" value; every other path returns null.
		switch(command) {
		case CMD_RUN_AL: 
			  execAssemblyLine(event,action); 
			  break;
		case CMD_PARSER_READ: 
			case CMD_PARSER_WRITE: 
			case CMD_APPLY_PARSER: 
			  applyParser(command,event,action);
			  break;
		case CMD_EXEC_SCRIPT: 
			  execScript(event,action); 
			  break;
		case CMD_SET_VALUE:
			case CMD_DEL_VALUE: 
			  execSetDelValue(command,event,action); 
			  break;
		case CMD_TERMINATE: 
			  throw new rseAbortAL((String)action.get("exit")); 
		case CMD_DUMP_EVENT: 
			  task.dumpEntry(event); 
			  break;
		case CMD_RUN_EH:
			  execEventHandler(event,action);
				break;
		}
		return null;
	}
	
	
	/**
	 * This method executes a custom script
	 * @param event
	 * @param action
	 * @throws Exception
	 */
	public void execScript(Entry event,TreeMap action) throws Exception {
		Object script = action.get("script");
		/**
		 * 	declares this switchboard and bind it to the token 'action'
		 */
		task.getScriptEngine().declareBean("action",this);
		
		/**
		 * 	declares the event and bind it to the token 'event'
		 */
		task.getScriptEngine().declareBean("event",event);
		
		/**
		 * 	declares the event and bind it to the token 'conn'.
		 */
		task.getScriptEngine().declareBean("conn",event);
		
		task.getScriptEngine().exec(script);
	}
	
	/**
	 * This method executes an assemblyline
	 * @param event
	 * @param action
	 * @throws Exception
	 */
	public void execAssemblyLine(Entry event,TreeMap action) throws Exception {
		String name = (String)action.get("assemblyLine");
		String param = (String)action.get("parameter");
		String workEntry = (String)action.get("workentry");
		String wait = (String)action.get("wait");
		String internalLog = (String)action.get("internallog");
		rscConnector con = null;
		Object paramValue = null;
		
		if ( name == null ) 
			throw new Exception("No AssemblyLine specified for this action");

		/*
		 * see if we can find the property that has been asked for.
		 */
		if ( param != null ) {
			// "event object" (any case) passes the whole event; a "parser." name instead wraps the
			// parser stored by applyParser in a stream connector.
			paramValue = event.getProperty(param);
			if(param.equalsIgnoreCase("event object"))
				paramValue = event;
			if ( param.startsWith("parser.") ) {
				con = new rscStreamConnector();
				con.setParser((rspParser)event.getProperty(param));
				paramValue = con;
			}
		}
			
		/*
		 * build param list
		 */
		Vector params = new Vector();
		if ( workEntry != null && workEntry.equals("true")) 
			params.add(event);
		
		if ( paramValue != null ) 
			params.add(paramValue);
							
		if(internalLog!=null && internalLog.equals("true")){
			if(task.getLog()!=null)
				params.add(task.getLog());
		}
		//	start assemblyline				
		rscTask tsk = task.getParent().startAL(name,params);

		// Only when waiting are error, result and stats copied back; otherwise the running task is
		// stored so a later step can reach it.
		if ( wait != null && wait.equals("true") ){ 
			/*
			 * if we want to wait for the assemblyline to complete, then
			 * we will merge back the stats to the event
			 */
			tsk.join();
			
			rsStats stats = tsk.getStats();
			if ( stats.getError() != null ) 
				event.setProperty("assemblyline.error",stats.getError());
						
			if ( tsk.getResult() != null )
				event.setProperty("assemblyline.result",tsk.getResult());
			
			event.setProperty("assemblyline.stats",stats);
		}
		else {
			event.setProperty("assemblyline.task",tsk);
		}
	}

	/**
	 * This method executes the EvHandler
	 * @param event
	 * @param action
	 * @throws Exception
	 */
		public void execEventHandler(Entry event,TreeMap action) throws Exception {
			
			// Parameters are gathered here the same way as for an AssemblyLine.
			String name = (String)action.get("eventHandler");
			String param = (String)action.get("parameter");
			String workEntry = (String)action.get("workentry");
			String wait = (String)action.get("wait");
			rscConnector con = null;
			Object paramValue = null;
			
			if ( name == null ) {
				throw new Exception("No EventHandler specified for this action");
			}

			/*
			 * see if we can find the property that has been asked for.
			 */
			if ( param != null ) {
				paramValue = event.getProperty(param);
				if(param.equalsIgnoreCase("event object"))
					paramValue = event;
				if ( param.startsWith("parser.") ) {
					con = new rscStreamConnector();
					con.setParser((rspParser)event.getProperty(param));
					paramValue = con;
				}
			}
			
			/*
			 * build param list
			 */
			Vector params = new Vector();
			if ( workEntry != null && workEntry.equals("true")) 
				params.add(event);

			if ( paramValue != null ) 
				params.add(paramValue);
		}
			
	public void applyParser(int command,Entry event,TreeMap action) throws Exception {
		String parserName = (String)action.get("parser");
		
		task.debug("applying parser: "+parserName);
		
		rspParserInterface rpi = systemFunctions.loadParser(parserName);
		rpi.setContext(this.task);
		rpi.setDebug(task.getDebug());
		
		Object is = null;
		Object os = null;
		
		// Apply Parser sets up both sides; read and write set up one each.
		if(command == CMD_PARSER_READ || command == CMD_APPLY_PARSER){
			is = getParserInputStream(event,action,"readFrom");
			
			if ( is instanceof InputStream ) 
				rpi.setInputStream((InputStream)is);
			
			if ( is instanceof Reader ) 
				rpi.setInputStream((Reader)is);
			
			// An input or output that is itself a parser is chained in; when both are, the write
			// side's call comes second.
			if ( is instanceof rspParserInterface ) 
				rpi.setParser((rspParserInterface)is);
		}
		
		if(command == CMD_PARSER_WRITE || command == CMD_APPLY_PARSER){
			os = getParserOutputStream(event,action,"writeTo");
			
			if ( os instanceof OutputStream ) 
				rpi.setOutputStream((OutputStream)os);
			
			if ( os instanceof Writer ) 
				rpi.setOutputStream((Writer)os);
			
			if ( os instanceof rspParserInterface ) 
				rpi.setParser((rspParserInterface)os);
		}
		
		if(is!=null)
			task.debug("applyParser: is.getClass() = "+is.getClass().getName());
		if(os!=null)
			task.debug("applyParser: os.getClass() = "+os.getClass().getName());
	
		rpi.initParser();
		
		// Stored under "parser." plus the name before any reading or writing, which is the key the
		// "parser." parameter lookup uses.
		event.setProperty("parser."+parserName,rpi);
	
		/*
		 * read the entry from the stream and merge it into the event
		 */
		if(command == CMD_PARSER_READ){
			Entry readFromEntry = rpi.readEntry();
			
			rpi.flush();
			
			if ( readFromEntry != null ){
				event.merge(readFromEntry);
			}
		}
		/*
		 * write the entry to the stream
		 */
		else if(command == CMD_PARSER_WRITE){
			if ( is instanceof Entry ) 
				rpi.writeEntry((Entry)is);
			else 
				rpi.writeEntry(event);
				
			rpi.flush();
		}
		else {

			task.debug("call parser for: "+action.get("mode"));
			
			String mode = (String)action.get("mode");
			// Mode must be exactly "Write" or "Read"; any other value only initialises and stores
			// the parser.
			if ( mode != null && mode.equals("Write")) {
				if ( is instanceof Entry ) 
					rpi.writeEntry((Entry)is);
				else 
					rpi.writeEntry(event);
					
				rpi.flush();
			}
			if ( mode != null && mode.equals("Read")) {
				Entry readFromEntry = rpi.readEntry();

				rpi.flush();

				if ( readFromEntry != null )
					event.merge(readFromEntry);
			}
		}
	}
	
	/**
	 * This method executes the set/delete property/attribute command
	 * @param command
	 * @param event
	 * @param action
	 * @throws Exception
	 */
	public void execSetDelValue(int command,Entry event,TreeMap action) throws Exception {
		String name = (String)action.get("name");
		String value = (String)action.get("value");
		Object objvalue;
		
		// A quoted value is a literal with its first and last characters removed: "\"abc\"" gives
		// abc.
		if ( value == null ) {
			objvalue = null;
		} else if ( value.startsWith("\"") ) {
			value = value.substring(1);
			value = value.substring(0,value.length()-1);
			objvalue = value;
		} else { 
			// The 6-character "entry." prefix selects an attribute: "entry.cn" reads attribute cn;
			// anything else is a property name.
			if ( value.startsWith("entry.")) {
				objvalue = event.getObject(value.substring(6));
			} else {
				objvalue = event.getProperty(value);
			}
		}
		
		if ( command == CMD_SET_VALUE ) {
			if ( name.startsWith("entry.")) {
				event.setAttribute(name.substring(6),objvalue);
			} else {
				event.setProperty(name,objvalue);
			}
		} else {
			if ( name.startsWith("entry.")) {
				event.removeAttribute(name.substring(6));
			} else {
				// Deleting a property stores null under the name instead of removing it.
				event.setProperty(name,null);
			}
		}
	}

	/**
	 * This method returns an inputStream for the parser mainly based on the 
	 * Action's xml definition of the inputstream property
	 * @param event
	 * @param action
	 * @return
	 * @throws Exception
	 */
	public Object getParserInputStream(Entry event,TreeMap action,Object propName) throws Exception {
		//	get the Action's xml definition of the inputstream property
		String propValue = (String)action.get(propName);
	
		// Null when the action has no such setting or the event lacks the named property.
		if(propValue == null) return null;
		
		Object inputStream = propValue.startsWith("entry.") ? event.getObject(propValue.substring(6)) : event.getProperty(propValue);
	
		if(inputStream == null) return null;
		
		task.debug("parser input stream class = "+inputStream.getClass().getName());
		
		// Text is wrapped in a StringReader and a Socket gives its input stream; any other object,
		// such as a Reader, parser or Entry, is returned as is.
		if (inputStream instanceof String)
			return new StringReader((String) inputStream);
		else if(inputStream instanceof StringBuffer)
			return new StringReader(((StringBuffer)inputStream).toString());
		else if(inputStream instanceof Socket)
			inputStream = ((Socket)inputStream).getInputStream();
		
		return inputStream;
	}

	/**
	 * This method returns an outputStream for the parser mainly based on the 
	 * Action's xml definition of the outputStream property
	 * @param event
	 * @param action
	 * @return
	 * @throws Exception
	 */
	public Object getParserOutputStream(Entry event,TreeMap action,Object propName) throws Exception {
		String propValue = (String)action.get(propName);
		
		Object outputStream = null;
		
		if(propValue == null){
			task.debug("Null value for property "+propName);
			return outputStream;
		}
		else if ( propValue.startsWith("entry."))
			outputStream = event.getObject(propValue.substring(6));
		else
			outputStream = event.getProperty(propValue);
		
		/*
		 * if invalid property value specified, then initialize the specified property
		 */
		if(outputStream != null)
			task.debug("parser output stream class = "+outputStream.getClass().getName());
			
		// A Socket gives its output stream; text values are replaced, not written into.
		if(outputStream instanceof Socket)
			outputStream = ((Socket)outputStream).getOutputStream();
		else if(outputStream instanceof String || outputStream instanceof StringBuffer)
			outputStream = null;
		
		// A fresh StringWriter is stored back under the same name, so later actions can read what
		// the parser wrote.
		if (outputStream == null) {
			outputStream = new StringWriter();
			if ( propValue.startsWith("entry.")) {
				event.setAttribute(propValue.substring(6),outputStream);
			} else {
				event.setProperty(propValue,outputStream);
			}
		}
		
		return outputStream;
	}
}
