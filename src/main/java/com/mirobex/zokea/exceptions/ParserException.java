/*
 * Checked exception that either wraps another exception or holds its own text; both message
 * getters return the wrapped exception's text when there is one, and the stored message otherwise.
 */
package com.mirobex.zokea.exceptions;

public class ParserException extends Exception {

    public Exception innerException;
    String message;

    public ParserException(Exception e){
        this.innerException = e;
    }

    public ParserException(String message){
        this.message = message;
    }

    @Override
    public String getMessage() {
        if(innerException!=null) {
            return innerException.getMessage();
        }
        return message;
    }

    @Override
    public String getLocalizedMessage() {
        if(innerException!=null) {
            return innerException.getLocalizedMessage();
        }
        return message;
    }
}
