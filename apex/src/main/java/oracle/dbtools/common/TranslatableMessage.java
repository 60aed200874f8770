package oracle.dbtools.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A message id and its arguments, resolved against the bundle its owner gives through
 * {@code public static ResourceBundle getBundle(Locale)}.
 */
public class TranslatableMessage {

	private final Class<?> owner;
	private final String id;
	private final String fallback;
	private final Object[] args;

	/**
	 * args is kept as given and formatted on each text call, not at construction.
	 */
	public TranslatableMessage(Class<?> owner, String id, String fallback, Object... args) {
		this.owner = owner;
		this.id = id;
		this.fallback = fallback;
		this.args = args;
	}

	/**
	 * The owner's message for the locale, formatted with the arguments; a key the bundle lacks gives the
	 * fallback, or {@code !id!} when the fallback is empty.
	 */
	public String text(Locale locale) {
		ResourceBundle bundle;
		try {
			// The bundle is looked up reflectively on every call, so the owner's getBundle chooses
			// per locale.
			bundle = (ResourceBundle) owner.getMethod("getBundle", Locale.class).invoke(null, locale);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(owner.getName() + " has no public static getBundle(Locale)", e);
		}
		if (bundle.containsKey(id)) {
			return MessageFormat.format(bundle.getString(id), args);
		}
		// Example: an unknown id FOO with an empty fallback gives !FOO!. Bundle text and fallback
		// both follow MessageFormat quoting, where a single quote escapes.
		return fallback.isEmpty() ? '!' + id + '!' : MessageFormat.format(fallback, args);
	}

	@Override
	public String toString() {
		return text(Locale.getDefault());
	}

}
