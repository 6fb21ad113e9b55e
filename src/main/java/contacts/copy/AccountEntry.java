/*
 * Holds one account offered for contact copying, with its icon, type, label, raw-contact count and
 * authenticator description. BY_LABEL sorts by label, and equals matches on the account when there
 * is one, else on the type string.
 */
package contacts.copy;

import android.accounts.Account;
import android.accounts.AuthenticatorDescription;
import android.graphics.drawable.Drawable;

import java.util.Comparator;

public class AccountEntry {

	public static final Comparator<AccountEntry> BY_LABEL = new Comparator<AccountEntry>() {
		@Override
		public int compare(AccountEntry lhs, AccountEntry rhs) {
			// Null labels sort before any text, and two null labels compare equal. For example,
			// null against "Work" gives -1, and "Work" against null gives 1.
			if (lhs.label == null || rhs.label == null)
				return lhs.label == null ? (rhs.label == null ? 0 : -1) : 1;
			return lhs.label.compareTo(rhs.label);
		}
	};

	public Account account;
	public int count;
	public Drawable icon;
	public String type, label;
	public AuthenticatorDescription description;

	public AccountEntry(Account account, Drawable icon, String type) {
		this.account = account;
		this.icon = icon;
		this.type = type;
	}

	public AccountEntry(Account account, Drawable icon, String type, AuthenticatorDescription description) {
		this(account, icon, type);
		this.description = description;
	}

	@Override
	public boolean equals(Object o) {

		if (o == this)
			return true;

		if (!(o instanceof AccountEntry))
			return false;

		AccountEntry e = (AccountEntry) o;
		// With no account, the type decides, so the type must be non-null here.
		if (account != null)
			return account.equals(e.account);
		else
			return type.equals(e.type);
	}
}
