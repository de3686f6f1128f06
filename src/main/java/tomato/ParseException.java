/*
 * Unchecked exception signalling that the input could not be parsed.
 */
package tomato;

public class ParseException extends RuntimeException {

	ParseException() {
		super();
	}

	ParseException(String message) {
		super(message);
	}

}
