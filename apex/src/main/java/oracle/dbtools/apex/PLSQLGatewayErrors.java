/*
 * Loads the gateway's localized message bundle once for the default locale and serves lookups from
 * it through static wrappers over a single instance. A missing key never throws from the string
 * and format lookups; the key is returned wrapped in exclamation marks instead. from() builds
 * TranslatableMessage values keyed on this class rather than reading the bundle directly.
 */
package oracle.dbtools.apex;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class PLSQLGatewayErrors {

	public static final String       ORDS_22001_MESSAGE = "ORDS_22001_MESSAGE";
	public static final String       ORDS_22001_ACTION = "ORDS_22001_ACTION";
	public static final String       ORDS_22001_CAUSE = "ORDS_22001_CAUSE";

	private static final String      BUNDLE_NAME = "oracle.dbtools.apex.PLSQLGatewayErrors";

	/**
	 * Created at class initialization, so the bundle is fixed to whatever default locale is in
	 * effect at that moment.
	 */
	private static final PLSQLGatewayErrors INSTANCE = new PLSQLGatewayErrors();

	private final ResourceBundle     m_bundle;

	private PLSQLGatewayErrors() {
		m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), PLSQLGatewayErrors.class.getClassLoader());
	}

	public static TranslatableMessage from(String messageId) {
		return from(messageId, new Object[0]);
	}

	public static TranslatableMessage from(String messageId, Object... arguments) {
		return new TranslatableMessage(PLSQLGatewayErrors.class, messageId, "", arguments);
	}

	protected String getStringImpl(String key) {
		try {
			return m_bundle.getString(key);
		} catch (MissingResourceException e){
			// For example, a missing key FOO yields "!FOO!".
			return '!'+key+'!';
		}
	}

	public static String getString(String key) {
		return INSTANCE.getStringImpl(key);
	}

	/**
	 * Alias for getString().
	 */
	public static String get(String key) {
		return getString(key);
	}

	protected String formatImpl(String key, Object... arguments) {
		try {
			// MessageFormat fills {0}, {1} and so on in the bundle text from the arguments, in
			// order.
			return MessageFormat.format(m_bundle.getString(key), arguments);
		} catch (MissingResourceException e){
			return '!'+key+'!';
		}

	}

	public static String format(String key, Object... arguments) {
		return INSTANCE.formatImpl(key, arguments);
	}

	/**
	 * A single-letter value returns its character code, so "A" gives 65. Any other value must
	 * parse as a decimal integer or Integer.valueOf throws NumberFormatException, and that
	 * includes the "!key!" text returned for a missing key.
	 */
	public final Integer getIntegerImpl(final String key) {
		String s = getStringImpl(key);
		if (s.length() == 1 && Character.isLetter(s.charAt(0))) {
			return Integer.valueOf(s.charAt(0));
		} else {
			return Integer.valueOf(s);
		}
	}

	public static Integer getInteger(String key) {
		return INSTANCE.getIntegerImpl(key);

	}

	public static ResourceBundle getBundle(Locale locale) {
		// Performs a fresh bundle lookup for the given locale, falling back to the default locale
		// when locale is null.
		return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale, PLSQLGatewayErrors.class.getClassLoader());
	}

	public static ResourceBundle getBundle() {
		// Returns the cached bundle loaded for the default locale at startup.
		return INSTANCE.m_bundle;
	}

}
