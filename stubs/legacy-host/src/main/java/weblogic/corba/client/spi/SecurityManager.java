// Stand-in for the WebLogic client's security manager (weblogic.corba.client.spi): the subjects pushed by the
// calling thread, a stack per thread; a subject is its JNDI environment (principal and credentials).
package weblogic.corba.client.spi;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

public class SecurityManager {
    private final ThreadLocal<Deque<Hashtable<?, ?>>> subjects = ThreadLocal.withInitial(ArrayDeque::new);

    public void pushSubject(Hashtable<?, ?> environment, Object subject) throws NamingException {
        if (environment.get(Context.SECURITY_PRINCIPAL) == null) {
            throw new NamingException("No principal to push");
        }
        subjects.get().push(environment);
    }

    public void popSubject() {
        subjects.get().pop();
    }

    /** The subject pushed last by this thread, or null. */
    public Hashtable<?, ?> getCurrentSubject() {
        return subjects.get().peek();
    }
}
