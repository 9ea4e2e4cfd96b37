/*
 * Makes the userFunctions2 methods callable from scripts as the bean "system". It also creates
 * parsers from a class name through their no-argument constructor.
 */
package com.renrorel.function;

import com.renrorel.parser.rspParserInterface;
import com.renrorel.script.scriptEngine;

/**
 * Declares the functions of scripts, and loads parsers by name.
 */
public class systemFunctions {

    public static void declareUserFunctions(scriptEngine engine) throws Exception {
	engine.declareStaticBean("system", new userFunctions2());
    }

    /**
     * @param name a class name, or the name of a class in com.renrorel.parser
     */
    public static rspParserInterface loadParser(String name) throws Exception {
	// A name without a dot is looked up in this package, so "rspParser" loads
	// com.renrorel.parser.rspParser.
	if (name.indexOf('.') < 0) name = "com.renrorel.parser." + name;
	return ((rspParserInterface) Class.forName(name).getDeclaredConstructor().newInstance());
    }

}
