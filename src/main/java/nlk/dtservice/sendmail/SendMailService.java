package nlk.dtservice.sendmail;

import edu.uwf.io.CommHelper;
import edu.uwf.server.Service;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

import nlk.dtservice.DiscussionThreadService;
import nlk.dtservice.utils.ThreadPool;
import nlk.resio.PrivServer;
import nlk.resio.ServiceRequest;

/**
 * SendMailService processes MailMessage objects to send email over the
 * Discussion Thread Service. When implemented, SendMailService requires
 * the "nameserver" attribute be supplied under its settings.
 */
public class SendMailService extends Service {
	
	public static final String SERVICE_NAME = "SendMailService";
	public static final String DNS_SERVER_KEY = "nameserver";

	private String _nameserver;
	private boolean _running = false;
	private ThreadPool _pool;
	private SendMail _sendMail;

	/**
	 * Static, so it is shared by every instance. This class only ever sets it to false, never back
	 * to true.
	 */
	private static boolean initStatus = true;
	
	/**
	 * Creates a new SendMailService object
	 */
	public SendMailService() {

	}
	
	/**
	 * Initializes the service. Service can send mail once this
	 * method has done its thing, otherwise it will throw an exception
	 * 
	 * @param nameServer    The name server to use for mail requests
	 * @param poolCoreSize  The minimum number of threads to reserve for
	 *                      the thread pool in which email messages are sent
	 * @param poolMax       The maximum number of threads in the pool
	 */
	public void init( String nameServer, int poolCoreSize, int poolMax ) {
		_pool = new ThreadPool( poolCoreSize, poolMax );
		_sendMail = new SendMail( nameServer );
	}
	
	/**
	 * Sends this mail message if it contained a message object and the service
	 * has been initialized.
	 * 
	 * @param sm     Mail to send
	 * @throws Exception    Thrown if the service hasn't been initialized
	 */
	public void sendMessage( MailMessage sm ) throws Exception {
		if ( _pool != null && _sendMail != null ) {
			if ( sm != null ) {
				// Sending runs on a pool thread, so this call returns without waiting for
				// delivery.
				_pool.execute( new SendMailTask( this, sm ) );
			}
		} else
			throw new Exception( "Must call init(...) first" );
	}

	SendMail getSendMail() {
		return _sendMail;
	}

	/**
	 * Resolves the configured name server and initializes the service
	 * 
	 * @param ps   the privileged Server / Settings file
	 */
	@Override
	public void runService(PrivServer ps) {
        String s = null;
        try {
        	s = ps.getSetting(DNS_SERVER_KEY);
            if( s == null || (s = s.trim()).equals("")) {
    			return; // Nothing to do
            }
            // The host name is resolved to an address literal once, here, and SendMail gets that
            // address; a name that won't resolve lands in the UnknownHostException branch.
            _nameserver = InetAddress.getByName(s).getHostAddress();
			// The pool keeps no idle threads (core 0) and grows to at most 10 concurrent sends.
			init(_nameserver, 0, 10);
			// Set only after init succeeds. An empty setting returns before this, leaving requests
			// refused while initStatus keeps its value.
			_running = true;
		} catch (UnknownHostException uhe){
			System.err.println("[SENDMAIL] Error: Must provide a valid name server");
			initStatus = false;
		} catch (Exception e) {
			e.printStackTrace();
			initStatus = false;
		} 
	}
	
	/**
	 * Handles requests for mail to be sent. Expects a MailMessage from
	 * a {@link ServiceRequest} transaction
	 */
	@Override
	public Serializable requestService(ServiceRequest req, boolean ignoreSinglePortal) {
		Boolean result = Boolean.FALSE;
		// Requests are honoured only while running and when ignoreSinglePortal is true; otherwise
		// FALSE is returned.
		if( _running && ignoreSinglePortal ) {
			MailMessage mailMsg = (MailMessage)req.getServiceParam();
			try {
				sendMessage( mailMsg );
				// TRUE means the message was handed to the pool, not that it was delivered. A null
				// message also yields TRUE.
				result = Boolean.TRUE;
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see edu.uwf.server.Service#handleRequest(edu.uwf.io.CommHelper, boolean)
	 */
	@Override
	public void handleRequest(CommHelper ch, boolean ignoreSinglePortal) {
	}

	/*
	 * (non-Javadoc)
	 * @see edu.uwf.server.Service#getServiceType()
	 */
	@Override
	public String getServiceType() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see edu.uwf.server.Service#getServiceName()
	 */
	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

	/*
	 * (non-Javadoc)
	 * @see edu.uwf.server.Service#getAttributes()
	 */
	@Override
	public Hashtable getAttributes() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see edu.uwf.server.Service#stopService()
	 */
	@Override
	public boolean stopService() {
		// Stop and restart only flip the flag; the pool and SendMail are kept, so restarting needs
		// no init.
		_running = false;
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see edu.uwf.server.Service#restartService()
	 */
	@Override
	public void restartService() {
		_running = true;
	}

	/*
	 * (non-Javadoc)
	 * @see edu.uwf.server.Service#initService()
	 */
	@Override
	public boolean initService() {
        runService(PrivServer.getPrivServer());
		// Succeeds only if both this service and DiscussionThreadService initialized.
		if( DiscussionThreadService.getInitStatus() && initStatus ) {
			return true;
		} else {
			System.err.println("[SENDMAIL] Error: initService failed");
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see edu.uwf.server.Service#okToStopService()
	 */
	@Override
	public boolean okToStopService() {
		return stopService();
	}

	/*
	 * (non-Javadoc)
	 * @see edu.uwf.server.Service#requestToService(java.io.Serializable, boolean)
	 */
	@Override
	public Serializable requestToService(Serializable req, boolean ignoreSinglePortal) {
		   // A request that is not a ServiceRequest yields null rather than FALSE.
		   if (req instanceof ServiceRequest) {
	            // this is a wrapped request
	            return requestService((ServiceRequest)req, ignoreSinglePortal);
	        } else {
	            // not a wrapped request
	            return null;
	        }
	}
	
}
