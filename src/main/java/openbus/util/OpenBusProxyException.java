package openbus.util;

/**
 * Representa erros na utilização da classe {@link OpenBusProxy}.
 *
 */
@SuppressWarnings("serial")
public class OpenBusProxyException extends Exception {

	/**
	 * Construtor.
	 * 
	 * @param msg
	 *            indicação do motivo da exceção
	 */
	public OpenBusProxyException(String msg) {
		super(msg);
	}

	/**
	 * Construtor.
	 * 
	 * @param msg
	 *            indicação do motivo da exceção
	 * @param t causa desta exceção
	 */
        public OpenBusProxyException(String msg, Throwable t) {
            // The cause keeps the underlying CORBA, security or I/O error for callers and logs.
            super(msg, t);
        }

}
