/*
 * Shows the login form for a provider: the provider name from the fragment arguments, an e-mail
 * field and a password field. A click on the login button puts the trimmed address and the
 * password into a LoginInfo with auth type "password:". It completes a new AuthFuture with that
 * LoginInfo at once and passes the future to the hosting activity, which must implement
 * AuthCallback.
 */
package app.discovery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;

import com.taltevel.auerswald.R;


/**
 * The login form of a provider: e-mail address and password. Logging in hands the credentials to the activity, an {@link AuthCallback}.
 */
public class LoginFragment extends Fragment
{
	private static final String ARG_PROVIDER = "provider";


	/**
	 * @return This fragment, for the given provider.
	 */
	public LoginFragment withProvider(String provider)
	{
		Bundle args = new Bundle();
		args.putString(ARG_PROVIDER, provider);
		setArguments(args);
		return this;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		((TextView) view.findViewById(R.id.provider)).setText(getArguments() == null ? null : getArguments().getString(ARG_PROVIDER));
		final EditText email = (EditText) view.findViewById(R.id.email);
		final EditText password = (EditText) view.findViewById(R.id.password);
		view.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The trimmed address is used both as the login e-mail and as the credential's
				// name, while the password is taken as typed, without trimming.
				String address = email.getText().toString().trim();
				AuthFuture authFuture = new AuthFuture();
				authFuture.set(new LoginInfo(address, new UserCredentialsSecret(getActivity(), address, password.getText().toString(), null),
					"password:"));
				((AuthCallback) getActivity()).onAuthData(authFuture);
			}
		});
		return view;
	}
}
