// Stand-in for androidx.credentials.exceptions.GetCredentialException.
package androidx.credentials.exceptions;

/**
 * Concrete here and holds only a message; the androidx class is abstract and carries a type.
 */
public class GetCredentialException extends Exception {
    public GetCredentialException(String message) {
        super(message);
    }
}
