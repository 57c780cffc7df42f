package com.ge.dspmicro.predixcloud.identity.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.device.api.clientidentity.AuthMode;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.clientidentity.PredixCloudIdentityException;
import com.ge.dspmicro.predixcloud.identity.util.ClientIdentityResources;
import com.ge.dspmicro.predixcloud.identity.util.KeyStoreUtil;
import com.ge.dspmicro.predixcloud.identity.util.KeyStoreUtilException;
import com.ge.dspmicro.security.admin.api.ISecurityConfigAdmin;
import com.ge.dspmicro.security.admin.api.SecurityAdminConfig;
import com.prosyst.util.timer.Timer;
import com.prosyst.util.timer.TimerListener;

import java.io.File;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivilegedAction;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens for Enrollment events, and, if JWT mode, starts a Timer with the period from
 * the property <code>com.ge.dspmicro.securityadmin.cert.renew.checkperiod</code>
 * (expected in units of seconds).
 * 
*/
@Component(immediate=true,
	properties = {
		"event.topics=com/ge/dspmicro/device/ClientIdentity/*"
	}
)
public class RenewTimer implements TimerListener, EventHandler {
	private static Logger _logger = LoggerFactory.getLogger(RenewTimer.class);
	private static final ClientIdentityResources _resources = ClientIdentityResources.getInstance();
	private static final int TIMER_EVENT = 1;
	static final int DAILY_SECONDS_DEFAULT = 86400;
	// About 30.4 days: 2628000 / 86400 = 30.42, roughly one month.
	static final int GRACE_PERIOD_SECONDS_DEFAULT = 2628000;
	// Read once at class load, so a later change to predix.data.dir is not seen. The separator is
	// appended so keystore paths can be joined onto it directly.
	static final String ROOT_FOLDER = (System.getProperty("predix.data.dir") == null ? System.getProperty("user.dir")
			: System.getProperty("predix.data.dir")) + File.separator;

	// One worker thread, so renewal checks run one at a time and never block the timer thread.
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	
	/**
	 * Timer component
	 */
	private Timer timer;

	/**
	 * number of seconds between renewal checks
	 */
	private long renewPeriodSeconds = DAILY_SECONDS_DEFAULT;

	/**
	 * grace period in seconds
	 */
	private long renewGracePeriodSeconds = GRACE_PERIOD_SECONDS_DEFAULT;
	
	/**
	 * Security configuration admin service
	 */
	private ISecurityConfigAdmin securityConfigAdmin;

	/**
	 * Client Identity service
	 */
	private IClientIdentity clientIdentity;

	/**
	 * timer set boolean
	 */
	private boolean timerSet = false;

	/**
	 * Activates this component
	 */
	@Activate
	public void activate() {
		// Both periods must be read before attemptSetTimer, which uses renewPeriodSeconds to
		// decide whether to start the timer.
		setRenewPeriodCheck();
		setRenewGracePeriod();
		attemptSetTimer();

	}

	/**
	 * Renew check period
	 */
	private void setRenewPeriodCheck() {
		// determine period in which the check for renew is made
		String renewPeriodStr = securityConfigAdmin
				.getProperty("com.ge.dspmicro.securityadmin.cert.renew.checkperiod");
		// With no property the daily default of 86400 stays, so the timer is still set despite
		// this message.
		if (renewPeriodStr == null) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Renew period is not set. Automatic certificate renewal will not occur");
			}
			return;
		} else {
			try {
				renewPeriodSeconds = Long.valueOf(renewPeriodStr);

				// Periods under one hour (3600 seconds) are kept but warned about.
				if (renewPeriodSeconds < (60 * 60) && renewPeriodSeconds > 0) {
					_logger.warn(_resources.getString("RenewTimer.excessive_checking", renewPeriodSeconds));
				}

				else if (renewPeriodSeconds <= 0) {
					_logger.info(_resources.getString("RenewTimer.period_invalid_format", renewPeriodSeconds));
				}
			} catch (NumberFormatException e) {
				_logger.error(_resources.getString("RenewTimer.period_invalid_format", renewPeriodStr));
			}
		}
	}

	/**
	 * Renew Grace period
	 */
	private void setRenewGracePeriod() {
		// determine the grace period - between when a cert is considered
		// "good" and "attempt a renew
		String renewGracePeriodStr = securityConfigAdmin
				.getProperty("com.ge.dspmicro.securityadmin.cert.renew.graceperiod");
		if (renewGracePeriodStr == null) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Renew grace period is not set. Will default to 1 month");
			}
			return;
		} else {
			try {
				renewGracePeriodSeconds = Long.valueOf(renewGracePeriodStr);
				// Unlike the check period, a non-positive grace period falls back to the default
				// of 2628000 seconds.
				if (renewGracePeriodSeconds <= 0) {
					_logger.error(_resources.getString("RenewTimer.grace_period_invalid", renewGracePeriodSeconds));
					renewGracePeriodSeconds = GRACE_PERIOD_SECONDS_DEFAULT;
				}
			} catch (NumberFormatException e) {
				_logger.error(_resources.getString("RenewTimer.grace_period_invalid", renewGracePeriodStr), e);
			}
		}
	}

	/**
	 * will attempt to set the java client identity timer. will not set timer IF:
	 * 1. the client is not enrolled 2. mode is not JWT
	 * auth mode 3. renewPeriod has not been properly set 4. timer has already
	 * been set (is active)
	 */
	private void attemptSetTimer() {

		// The timerSet flag stops a second ENROLLED event from registering the listener twice.
		if (clientIdentity.isEnrolled() && AuthMode.JWT.equals(clientIdentity.getAuthMode()) && renewPeriodSeconds > 0
				&& !timerSet) {
			// The period is given in milliseconds, so for example 86400 seconds becomes 86400000.
			timer.addNotifyListener(this, 5, TIMER_EVENT, renewPeriodSeconds * 1000, 1);
			timerSet = true;
			_logger.info(_resources.getString("RenewTimer.timer_registered", renewPeriodSeconds, renewGracePeriodSeconds));
		}
	}

	/**
	 * Unset timer
	 */
	private void unsetTimer() {
		// Also used on UNENROLLED, so the timer can be set again on a later ENROLLED event.
		timer.removeListener(this, TIMER_EVENT);
		timerSet = false;
	}

	/**
	 * Deactivate this component, stopping the timer
	 * 
	 */
	@Deactivate
	public void deactivate() {
		unsetTimer();
		executor.shutdown();
	}

	@Reference
	public void setTimerService(Timer service) {
		timer = service;
	}

	// Removes this listener from the departing timer service, but leaves timerSet unchanged.
	public void unsetTimerService(Timer service) {
		service.removeListener(this, TIMER_EVENT);
	}
	

	@Reference
	public void setSecurityConfigAdmin(ISecurityConfigAdmin service) {
		securityConfigAdmin = service;
	}

	@Reference
	public void setClientIdentity(IClientIdentity service) {
		clientIdentity = service;
	}

	public long getRenewPeriodSeconds() {
		return renewPeriodSeconds;
	}

	public long getRenewGracePeriodSeconds() {
		return renewGracePeriodSeconds;
	}

	/**
	 * for this timer event, only type 1 is possible.
	 */
	@Override
	public void timer(int event) {
		
		/**
		 * Run the renewal check with this component's privileges.
		 */
		AccessController.doPrivileged(new PrivilegedAction<Void>() {
			@Override
			public Void run() {
				initiateRenewal();
				return null;
			}
		});
	}
	
	
	/*
	 * Get password
	 */
	private char[] getOrDecryptPassWord(String keyForUnencryptedPasswd) {
		if (Boolean.parseBoolean(
				securityConfigAdmin.getProperty("com.ge.dspmicro.securityadmin.passwords.encrypt"))) {
			// passwords are encrypted - check for the key for the
			// encrypted password.
			String encryptedPass = securityConfigAdmin.getProperty(keyForUnencryptedPasswd + ".encrypted");
			// When encryption is on, only the "<key>.encrypted" property is read; a missing one
			// gives null, not the plain value.
			return (encryptedPass == null) ? null
					: SecurityAdminConfig.elucidate(encryptedPass.toCharArray());
		} else {
			String plainPass = securityConfigAdmin.getProperty(keyForUnencryptedPasswd);
			return plainPass != null ? plainPass.toCharArray() : null;
		}
	}
		
	
	/**
	 * Assuming we should start the process of renewing, do so.
	 */
	private void initiateRenewal() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// A null path property yields a path ending in "null", so the keystore load fails
				// and is logged.
				String path = ROOT_FOLDER + securityConfigAdmin.getProperty("com.ge.dspmicro.securityadmin.default.keystore.path");
				String type = securityConfigAdmin.getProperty("com.ge.dspmicro.securityadmin.default.keystore.type");
				char[] password = getOrDecryptPassWord("com.ge.dspmicro.securityadmin.default.keystore.password");
				
				try {
					/**
					 * Load keystore needed to determine certificate expiration
					 */
					KeyStore ks = KeyStoreUtil.loadKeyStore(path, type, password);
					String alias = securityConfigAdmin.getProperty("com.ge.dspmicro.securityadmin.default.keystore.alias");
					if (alias == null) {
						// The enrolled certificate's alias is used when no alias is configured.
						alias = ClientIdentityImpl.ENROLLED_CERT_ALIAS;
					}
					X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
					if (cert == null) {
						_logger.error("No certificate under alias " + alias + ". Renewal aborting.");
						return;
					}
					Date expiration = cert.getNotAfter();

					// Renewal starts once now passes expiry minus the grace period; with a 30-day
					// grace and expiry on day 100, checks from day 70 on renew.
					long graceExpiration = expiration.getTime() - (1000 * renewGracePeriodSeconds);
					
					/**
					 * If within grace period
					 */
					if (System.currentTimeMillis() > graceExpiration){
						_logger.info(_resources.getString("RenewTimer.within_grace_period"));
						clientIdentity.renewCertificateBased();
					} else {
						SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");
						String expDateReadable = format.format(expiration);
						_logger.info(_resources.getString("RenewTimer.not_within_grace_period", expDateReadable));
					}
				} catch (KeyStoreUtilException | KeyStoreException e) {
					_logger.error("Cannot open keystore. Renewal aborting.", e);
				} catch (PredixCloudIdentityException e) {
					_logger.error(_resources.getString("RenewTimer.renewal_failed"), e);
				}
			}
		});
	}

	/**
	 * This method listens for enroll and unenroll events.
	 */
	@Override
	public void handleEvent(Event event) {
		AccessController.doPrivileged(new PrivilegedAction<Void>() {
			@Override
			public Void run() {
				// Other topics under the subscribed wildcard are ignored.
				String topic = event.getTopic();
				if ("com/ge/dspmicro/device/ClientIdentity/ENROLLED".equals(topic)) {
					attemptSetTimer();
				} else if ("com/ge/dspmicro/device/ClientIdentity/UNENROLLED".equals(topic)) {
					unsetTimer();
				}
				return null;
			}
		});
	}
	

}
