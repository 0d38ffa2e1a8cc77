package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.os.Bundle
import android.util.Base64
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.repository.NiaRepository
import cz.jalmevel.cityguide.utils.ErrorUtils
import cz.jalmevel.cityguide.utils.NiaPrefs
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.nia.NiaIdentityProvider

import java.security.KeyPairGenerator

/**
 * The login through the citizen's national identity (NIA): the device's key pair is made once,
 * its public key is registered with the e-shop together with the NIA access token, and the
 * e-shop token with the user's identity is stored (NiaPrefs). The parent is then told
 * (IEshopRegistrationDelegate).
 */
class EshopRegistrationFragment : DialogFragment() {

    companion object {
        const val TAG = "eshop_registration_dialog"

        fun showDialog(fm: FragmentManager) {
            if (fm.findFragmentByTag(TAG) != null) return
            EshopRegistrationFragment().show(fm, TAG)
        }

        /** The device's public key (Base64), made and stored on first use. */
        fun publicKey(): String {
            NiaPrefs.getPublicKey()?.let { return it }
            val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            NiaPrefs.setPrivateKey(Base64.encodeToString(pair.private.encoded, Base64.NO_WRAP))
            val public = Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP)
            NiaPrefs.setPublicKey(public)
            return public
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.eshop_login_title)
            .setMessage(R.string.eshop_login_text)
            .setPositiveButton(R.string.log_in) { _, _ -> register() }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    private fun register() {
        // The dialog closes now; the answers are followed by the parent screen.
        val parent = parentFragment ?: return
        val publicKey = publicKey()
        // The NIA login gives the access-code token (NiaIdentityProvider stands in for it).
        val acToken = NiaPrefs.getNiaACToken().ifBlank { NiaIdentityProvider.login() }
        NiaRepository.register(publicKey, acToken).observeOnceWhenFinished(parent) { reg ->
            when (reg.status) {
                Status.LOADING -> {}
                Status.ERROR -> failed(reg.message)
                Status.SUCCESS -> {
                    reg.data?.let { NiaPrefs.setNiaRegRes(it) }
                    NiaRepository.token(publicKey, acToken).observeOnceWhenFinished(parent) { token ->
                        when (token.status) {
                            Status.LOADING -> {}
                            Status.ERROR -> failed(token.message)
                            Status.SUCCESS -> {
                                token.data?.let { res ->
                                    NiaPrefs.setNiaJWTTokenRes(res)
                                    res.token?.let { NiaPrefs.setNiaACToken(it) }
                                }
                                (parent as? IEshopRegistrationDelegate)?.registrationDone()
                            }
                        }
                    }
                }
            }
        }
    }

    private fun failed(message: String?) {
        val error = ErrorUtils().errorFromJson(message)?.error
        Toast.makeText(appContext, error?.msg ?: appContext.getString(R.string.eshop_login_failed), Toast.LENGTH_LONG).show()
    }
}
