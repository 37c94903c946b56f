package com.mirobex.zokea.exceptions;

public class ParserException extends Exception {

    public Exception innerException;
    String meesage;

    public ParserException(Exception e){
        this.innerException = e;
    }

    public ParserException(String m){
        this.meesage = m;
    }

    /**
     * getMessage prefers the wrapped exception's message. The String given to the other
     * constructor is returned only when no exception was wrapped.
     */
    @Override
    public String getMessage() {
        if(innerException!=null) {
            return innerException.getMessage();
        }
        return meesage;
    }

    @Override
    public String getLocalizedMessage() {
        if(innerException!=null) {
            return innerException.getLocalizedMessage();
        }
        return meesage;
    }
}
