package jrun.servlet.metadata;

/**
 *
 * A wrapper for accessing <context-param> element of web.xml
 *
 */
public class ContextParamMetaData extends InitParamMetaData {
    
}
