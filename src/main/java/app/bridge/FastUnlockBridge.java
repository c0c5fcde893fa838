/*
 * Keeps the state of a biometric signing channel between the native side and the page: a message
 * port, a session token, a handshake flag, the pending request and its timeout. requestSignature
 * starts a biometric or device-credential prompt and arms a 65-second timeout. cancelPending and
 * resetSession tear that state down and zero the request buffers. Results travel back as version-1
 * sign_result JSON carrying the current token. The static helpers manage a hardware-backed P-256
 * signing key, build the byte payload that gets signed, and check the shape of incoming JSON.
 */
package app.bridge;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import app.norbedor.mobile.LauncherActivity;
import app.norbedor.mobile.R;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class FastUnlockBridge {
	/**
	 * Matches only lowercase hexadecimal in 8-4-4-4-12 groups, so an uppercase UUID is rejected.
	 */
	public static final Pattern UUID_PATTERN = Pattern.compile(
			"^[0-9a-f]{8}-(?:[0-9a-f]{4}-){3}[0-9a-f]{12}$");
	/**
	 * Needs at least one character and allows no '=' padding.
	 */
	public static final Pattern BASE64URL_PATTERN = Pattern.compile("^[A-Za-z0-9_-]+$");
	/**
	 * Matches a double-quoted string followed by optional whitespace and a colon. Group 1 holds
	 * the raw text between the quotes, with escape sequences left as written.
	 */
	public static final Pattern JSON_KEY_PATTERN = Pattern.compile(
			"\\\"((?:\\\\.|[^\\\"\\\\])*)\\\"\\s*:");

	private static final String KEY_ALIAS = "norbedor.fast-unlock.ec.v1";
	private static final String DOMAIN = "p2pcommunicator:fast-unlock:android:v1";

	public final LauncherActivity activity;
	public final WebView webView;
	public final String origin;
	public final Handler mainHandler = new Handler(Looper.getMainLooper());

	public WebMessagePort port;
	public String token;
	public boolean handshakeDone;
	public SignRequest pendingRequest;
	public MessageTask timeoutTask;

	public FastUnlockBridge(LauncherActivity activity, WebView webView, String origin) {
		this.activity = activity;
		this.webView = webView;
		this.origin = origin;
	}

	// True when the object has exactly the given keys and no others.
	public static boolean hasExactKeys(JSONObject object, String... keys) {
		// Because object keys are distinct, passing a key name twice makes the result always
		// false.
		if (object.length() != keys.length) return false;
		HashSet<String> allowed = new HashSet<>();
		for (String key : keys) {
			allowed.add(key);
		}
		Iterator<String> iterator = object.keys();
		while (iterator.hasNext()) {
			if (!allowed.contains(iterator.next())) return false;
		}
		return true;
	}

	// Accepts only an integral "v" equal to 1.
	public static boolean isVersionOne(JSONObject object) {
		Object version = object.opt("v");
		// Integer and Long values pass, but a Double 1.0 or the string "1" fails.
		return version instanceof Number && !(version instanceof Float) &&
				!(version instanceof Double) && ((Number) version).longValue() == 1L;
	}

	public void requestSignature(SignRequest request) {
		Context context = activity;
		try {
			// Each request gets a fresh CancellationSignal, which cancelPending uses to dismiss
			// the prompt.
			CancellationSignal signal = request.cancellation = new CancellationSignal();
			if (timeoutTask != null) {
				mainHandler.removeCallbacks(timeoutTask);
				timeoutTask = null;
			}
			// Any earlier timeout is removed first, so only one MessageTask with mode 0 is ever
			// armed.
			mainHandler.postDelayed(timeoutTask = new MessageTask(this, request, 0), 65000L);
			BiometricPrompt.CryptoObject cryptoObject =
					new BiometricPrompt.CryptoObject(request.signature);
			new BiometricPrompt.Builder(context)
					.setTitle(context.getString(R.string.fast_unlock_prompt_title))
					.setSubtitle(context.getString(R.string.fast_unlock_prompt_subtitle))
					.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
							| BiometricManager.Authenticators.DEVICE_CREDENTIAL)
					.build()
					.authenticate(cryptoObject, signal, context.getMainExecutor(),
							new BiometricCallback(this, request));
		} catch (RuntimeException exception) {
			// If building or showing the prompt throws, the pending state is torn down and the
			// page gets a "failed" result.
			cancelPending();
			postFailure(request.id, "failed");
		}
	}

	public void resetSession() {
		cancelPending();
		handshakeDone = false;
		token = null;
		WebMessagePort oldPort = port;
		// The field is cleared before close is called, so the port is gone even if close throws.
		port = null;
		if (oldPort != null) {
			try {
				oldPort.close();
			} catch (RuntimeException ignored) {
			}
		}
	}

	public void cancelPending() {
		SignRequest request = pendingRequest;
		// The field is cleared before any cleanup, so the request cannot be processed twice.
		pendingRequest = null;
		if (timeoutTask != null) {
			mainHandler.removeCallbacks(timeoutTask);
			timeoutTask = null;
		}
		if (request != null) {
			if (request.cancellation != null) {
				try {
					request.cancellation.cancel();
				} catch (RuntimeException ignored) {
				}
			}
			// Both buffers must be non-null here, because Arrays.fill throws on null.
			Arrays.fill(request.challenge, (byte) 0);
			Arrays.fill(request.signedChallenge, (byte) 0);
		}
	}

	public void postFailure(String id, String status) {
		// Returns silently with no port, no token or no id, which happens after resetSession.
		if (port == null || token == null || id == null) return;
		JSONObject o = new JSONObject();
		try {
			o.put("v", 1);
			o.put("type", "sign_result");
			o.put("token", token);
			o.put("id", id);
			o.put("status", status);
			port.postMessage(new WebMessage(o.toString()));
		} catch (JSONException | RuntimeException ignored) {
		}
	}

	public void postSuccess(
			String id,
			long counter,
			byte[] signature,
			byte[] publicKey,
			byte[] credentialId
	) {
		if (port == null || token == null) return;
		JSONObject o = new JSONObject();
		try {
			o.put("v", 1);
			o.put("type", "sign_result");
			o.put("token", token);
			o.put("id", id);
			o.put("status", "ok");
			o.put("counter", counter);
			// The signature, public key and credential id are each sent as unpadded base64url
			// text.
			o.put("signature", Base64.getUrlEncoder().withoutPadding().encodeToString(signature));
			o.put("publicKey", Base64.getUrlEncoder().withoutPadding().encodeToString(publicKey));
			o.put("credentialId", Base64.getUrlEncoder().withoutPadding().encodeToString(credentialId));
			port.postMessage(new WebMessage(o.toString()));
		} catch (JSONException | RuntimeException ignored) {
		}
	}

	public static KeyPair getOrCreateSigningKey(boolean createIfMissing)
			throws CertificateException, IOException, InvalidAlgorithmParameterException,
			KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
			UnrecoverableKeyException, KeyPermanentlyInvalidatedException {
		KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
		// The AndroidKeyStore must be loaded with a null parameter before any entry can be read.
		ks.load(null);
		Key key = ks.getKey(KEY_ALIAS, null);
		if (key != null) {
			Certificate certificate = ks.getCertificate(KEY_ALIAS);
			PublicKey publicKey = certificate == null ? null : certificate.getPublicKey();
			// A private key without a readable certificate public key counts as an invalidated
			// key, so callers handle it the same way.
			if (publicKey == null || !(key instanceof PrivateKey)) {
				throw new KeyPermanentlyInvalidatedException();
			}
			return new KeyPair(publicKey, (PrivateKey) key);
		}
		// With createIfMissing false, a missing key yields null instead of a new key.
		if (!createIfMissing) return null;

		KeyPairGenerator generator = KeyPairGenerator.getInstance(
				KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
		KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
				KEY_ALIAS,
				KeyProperties.PURPOSE_SIGN
		)
				.setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
				.setDigests(KeyProperties.DIGEST_SHA256)
				.setUserAuthenticationRequired(true)
				.setUserAuthenticationParameters(0,
						KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL)
				.setInvalidatedByBiometricEnrollment(true)
				.build();
		generator.initialize(spec);
		return generator.generateKeyPair();
	}

	/** Deletes the stored pair, so the next register creates a new one. Failures are ignored. */
	public static void deleteSigningKey() {
		try {
			KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
			ks.load(null);
			ks.deleteEntry(KEY_ALIAS);
		} catch (Exception ignored) {
		}
	}

	// Domain prefix, then the challenge, then the counter as 4 big-endian bytes.
	public static byte[] buildSigningPayload(byte[] challenge, long counter) {
		byte[] prefix = DOMAIN.getBytes(StandardCharsets.UTF_8);
		// For example, a 32-byte challenge gives the prefix length plus 36 bytes.
		byte[] result = new byte[prefix.length + challenge.length + 4];
		System.arraycopy(prefix, 0, result, 0, prefix.length);
		System.arraycopy(challenge, 0, result, prefix.length, challenge.length);
		int o = prefix.length + challenge.length;
		// Only the low 32 bits are kept. Counter 0x01020304 writes 01 02 03 04, and 2^32 writes
		// the same bytes as 0.
		result[o] = (byte) (counter >>> 24);
		result[o + 1] = (byte) (counter >>> 16);
		result[o + 2] = (byte) (counter >>> 8);
		result[o + 3] = (byte) counter;
		return result;
	}

	public static String optStringField(JSONObject o, String name) {
		Object v = o.opt(name);
		// Returns null for a missing key and for non-string values such as numbers, with no
		// coercion.
		return v instanceof String ? (String) v : null;
	}
}
