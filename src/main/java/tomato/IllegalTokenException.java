/*
 * Unchecked exception for an illegal token, with or without message.
 */
package tomato;

@SuppressWarnings("serial")
public class IllegalTokenException extends RuntimeException {
    public IllegalTokenException() {
        super();
    }
    
    public IllegalTokenException(String msg) {
        super(msg);
    }
}
