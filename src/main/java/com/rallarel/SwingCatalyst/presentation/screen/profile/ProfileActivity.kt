/*
 * Shows and edits the signed-in user's golf profile: name, birth date, hometown, handicap, height,
 * weight, hand, gender, avatar and the Facebook link. onCreate fills the form from the view
 * model's cached user, attaches listeners, asks the server for a fresh user and subscribes to
 * Facebook sign-in results. Every server reply (load, save, link, unlink) goes back through
 * getServerData, which replaces the shared user and refills the form. Edits are compared against
 * that user to show or hide the save control, and saving copies the form back into the same object
 * before sending it.
 */
package com.rallarel.SwingCatalyst.presentation.screen.profile

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.iid.FirebaseInstanceId
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.data.api.model.request.FacebookSignInRequest
import com.rallarel.SwingCatalyst.domain.model.User
import com.rallarel.SwingCatalyst.presentation.base.BaseActivity
import com.rallarel.SwingCatalyst.presentation.screen.auth.AuthActivity
import com.rallarel.SwingCatalyst.presentation.screen.terms.TermsActivity
import com.rallarel.SwingCatalyst.presentation.tools.ext.afterTextChanged
import com.rallarel.SwingCatalyst.presentation.tools.ext.convertPickedToDate
import com.rallarel.SwingCatalyst.presentation.tools.ext.convertProfileDateToMillis
import com.rallarel.SwingCatalyst.presentation.tools.ext.formatProfileDate
import com.rallarel.SwingCatalyst.presentation.tools.ext.get
import com.rallarel.SwingCatalyst.presentation.tools.ext.deviceId as androidId
import com.rallarel.SwingCatalyst.presentation.tools.ext.makeVisible
import com.rallarel.SwingCatalyst.presentation.tools.utils.SObserver
import com.rallarel.SwingCatalyst.presentation.tools.utils.cmToFt
import com.rallarel.SwingCatalyst.presentation.tools.utils.ftToCm
import com.rallarel.SwingCatalyst.presentation.tools.utils.getFile
import com.rallarel.SwingCatalyst.presentation.tools.utils.kgToLbs
import com.rallarel.SwingCatalyst.presentation.tools.utils.lbsToKg
import com.rallarel.SwingCatalyst.presentation.tools.utils.loadCircleAvatar
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.io.IOException
import java.util.Calendar

class ProfileActivity : BaseActivity(), DatePickerDialog.OnDateSetListener  {

    companion object {
        /**
         * Request code for the image chooser; onActivityResult uses it to tell the picked image
         * apart from results it forwards to the view model's login handling.
         */
        const val REQUEST_IMAGE = 1050
    }

    private val mViewModel: ProfileViewModel by viewModel()

    /**
     * Set by setupData before any listener is attached, so every handler can read it;
     * getServerData later replaces it with the server copy.
     */
    private lateinit var user: User

    /**
     * True while setupData fills the form, so that a rerun's unit checks convert nothing.
     */
    private var isFilling = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        // Filling runs before listeners exist, so the first fill triggers no change checks or unit
        // conversions.
        setupData()
        setListeners()
        getServerData()
        prepareFacebook()
    }

    /**
     * Rerun after each server reply; by then listeners are attached, so text changes call
     * checkDataChanged against the new user, which hides the save control again.
     */
    private fun setupData() {
        isFilling = true
        user = mViewModel.user

        findViewById<TextInputEditText>(R.id.etUserName).setText(user.firstName)
        findViewById<TextInputEditText>(R.id.etUserSecondName).setText(user.lastName)
        findViewById<TextInputEditText>(R.id.etEmail).setText(user.email)
        findViewById<TextInputEditText>(R.id.etBirthDate).setText(formatProfileDate(user.birthDate))
        findViewById<TextInputEditText>(R.id.etHandicap).setText(user.handicap.toString())
        findViewById<TextInputEditText>(R.id.etHeight).setText(user.height.toString())
        findViewById<TextInputEditText>(R.id.etWeight).setText(user.weight.toString())
        findViewById<TextInputEditText>(R.id.etHometown).setText(user.city)

        findViewById<RadioGroup>(R.id.rgHand).check(if (user.isRightHanded) R.id.rbRight else R.id.rbLeft)
        findViewById<RadioGroup>(R.id.rgGender).check(if (user.isMale) R.id.rbMale else R.id.rbFemale)
        findViewById<RadioGroup>(R.id.rgHeightUnit).check(if (user.isCm) R.id.rbHeightCM else R.id.rbHeightFT)
        findViewById<RadioGroup>(R.id.rgWeightUnit).check(if (user.isKg) R.id.rbWeightKG else R.id.rbWeightLBS)

        findViewById<Button>(R.id.btnFacebookLogin).text = if (!user.isLinkedWithFacebook) getString(R.string.profile_connect) else getString(
                R.string.profile_disconnect)

        // Loads the avatar from avatarUrl, while an upload writes into avatar; the two properties
        // are kept apart here.
        loadCircleAvatar(this, findViewById<ImageView>(R.id.ivUserAvatar), user.avatarUrl)
        isFilling = false
    }

    private fun setListeners() {
        findViewById<TextInputEditText>(R.id.etUserName).afterTextChanged { checkDataChanged() }
        findViewById<TextInputEditText>(R.id.etUserSecondName).afterTextChanged { checkDataChanged() }
        findViewById<TextInputEditText>(R.id.etBirthDate).afterTextChanged { checkDataChanged() }
        findViewById<TextInputEditText>(R.id.etHometown).afterTextChanged { checkDataChanged() }
        findViewById<TextInputEditText>(R.id.etHandicap).afterTextChanged { checkDataChanged() }
        findViewById<TextInputEditText>(R.id.etHeight).afterTextChanged { checkDataChanged() }
        findViewById<TextInputEditText>(R.id.etWeight).afterTextChanged { checkDataChanged() }
        
        
        findViewById<RadioGroup>(R.id.rgGender).setOnCheckedChangeListener{ _, _ -> checkDataChanged()}
        findViewById<RadioGroup>(R.id.rgHand).setOnCheckedChangeListener{ _, _ -> checkDataChanged()}

        findViewById<RadioGroup>(R.id.rgHeightUnit).setOnCheckedChangeListener{ _, _ -> if (!isFilling) convertHeightUnit()}
        findViewById<RadioGroup>(R.id.rgWeightUnit).setOnCheckedChangeListener{ _, _ -> if (!isFilling) convertWeightUnit()}

        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<TextInputEditText>(R.id.etBirthDate).setOnClickListener { showDatePicker() }
        findViewById<ImageView>(R.id.ivUserAvatar).setOnClickListener { chooseFile() }
        findViewById<Button>(R.id.btnLogout).setOnClickListener { logout() }
        findViewById<TextView>(R.id.tvSaveChanges).setOnClickListener { updateUser() }

        findViewById<TextView>(R.id.tvReadTerms).setOnClickListener {
            startActivity(Intent(this, TermsActivity::class.java))
        }

        findViewById<Button>(R.id.btnFacebookLogin).setOnClickListener { onFacebookClick() }
    }

    /**
     * The success branch updates both the activity's and the view model's user, so a later
     * recreate starts from the newest copy.
     */
    private fun getServerData() {
        mViewModel.getServerUser().observe(this, SObserver({
            user = it
            mViewModel.user = user
            setupData()
        }, {
            handleError(it)
        }))
    }

    /**
     * Opens on the stored birth date, or on today when there is none; Calendar.MONTH is
     * zero-based, the same as DatePickerDialog expects.
     */
    private fun showDatePicker() {
        val c = Calendar.getInstance()

        user.birthDate?.let {
            c.timeInMillis = convertProfileDateToMillis(it)
        }

        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        DatePickerDialog(this, this, year, month, day).show()
    }

    private fun chooseFile() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_IMAGE)
    }

    /**
     * An image pick shows a local preview at once, then uploads; only after the upload succeeds
     * does the returned url go into the user and the save control appear, so a save sends the new
     * avatar.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK) {
            val file = getFile(this, data!!.data)

            loadCircleAvatar(this, findViewById<ImageView>(R.id.ivUserAvatar), file!!.absolutePath)

            mViewModel.uploadAvatar(file).observe(this, SObserver({
                user.avatar = it.url
                findViewById<TextView>(R.id.tvSaveChanges).makeVisible(true)
            }, {
                handleError(it)
            }))
        }

        // Every result, including the image one, is also passed to the view model, which is how a
        // Facebook login started by onFacebookClick returns its answer.
        mViewModel.loginRequestResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The Calendar starts at the current moment and only its date parts are replaced, so the time
     * of day is kept. The change check is called here directly after the field is written.
     */
    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        val c = Calendar.getInstance()
        c.set(Calendar.YEAR, year)
        c.set(Calendar.MONTH, month)
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        findViewById<TextInputEditText>(R.id.etBirthDate).setText(formatProfileDate(c.time))
        checkDataChanged()
    }

    /**
     * Sign-out order: unregister the push token for this device, clear local storage, open the
     * auth screen, delete the instance id, then close this screen. If the token lookup fails, the
     * handler returns and none of these steps run.
     */
    private fun logout() {
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener { task ->
                Log.w("FCM", "FCM token task success: ${task.isSuccessful}")

                if (!task.isSuccessful)
                {
                    return@addOnCompleteListener
                }
                else {
                    // Current instance ID token
                    val token = task.result?.token

                    Log.w("FCM", "FCM token: $token")
                    // A null token skips unregistering but the rest of the sign-out still runs.
                    token?.let { mViewModel.unregisterToken(this.androidId, it) }
                    mViewModel.clearStorage()
                    startActivity(Intent(this, AuthActivity::class.java))

                    // deleteInstanceId blocks, so it runs on its own thread instead of the main
                    // thread. Offline it throws IOException; the user is signed out all the same.
                    Thread(Runnable {
                        try {
                            FirebaseInstanceId.getInstance().deleteInstanceId()
                        } catch (e: IOException) {
                        }
                    }).start()

                    finish()
                }
            }
    }

    /**
     * Runs after the radio has changed, so if cm is now checked the field still holds feet and is
     * converted to cm, and the other way round. Text that is not a number becomes 0.0 and is
     * written back as "0.00".
     */
    private fun convertHeightUnit() {
        if (findViewById<RadioButton>(R.id.rbHeightCM).isChecked)
            findViewById<TextInputEditText>(R.id.etHeight).setText(String.format("%.2f",ftToCm(findViewById<TextInputEditText>(R.id.etHeight).get().toDoubleOrNull() ?: 0.0)).replace(",","."))
        else
            findViewById<TextInputEditText>(R.id.etHeight).setText(String.format("%.2f",cmToFt(findViewById<TextInputEditText>(R.id.etHeight).get().toDoubleOrNull() ?: 0.0)).replace(",","."))
    }

    /**
     * Same scheme as convertHeightUnit: the newly checked unit is the target, so if kg is now
     * checked the field's value is treated as pounds.
     */
    private fun convertWeightUnit() {
        if (findViewById<RadioButton>(R.id.rbWeightKG).isChecked)
            findViewById<TextInputEditText>(R.id.etWeight).setText(String.format("%.2f",lbsToKg(findViewById<TextInputEditText>(R.id.etWeight).get().toDoubleOrNull() ?: 0.0)).replace(",","."))
        else
            findViewById<TextInputEditText>(R.id.etWeight).setText(String.format("%.2f",kgToLbs(findViewById<TextInputEditText>(R.id.etWeight).get().toDoubleOrNull() ?: 0.0)).replace(",","."))
    }

    /**
     * Walks the fields in order and stops at the first mismatch; only when all text fields and
     * both hand and gender match the user is the save control hidden.
     */
    private fun checkDataChanged() {
        val isUnchanged = when {
            !isSame(findViewById<TextInputEditText>(R.id.etUserName), user.firstName) -> false
            !isSame(findViewById<TextInputEditText>(R.id.etUserSecondName), user.lastName) -> false
            !isSame(findViewById<TextInputEditText>(R.id.etHandicap), user.handicap.toString()) -> false
            // Compared with Double.toString, so a stored height of 180.0 matches the text "180.0";
            // typing "180" counts as a change.
            !isSame(findViewById<TextInputEditText>(R.id.etHeight), user.height.toString()) -> false
            !isSame(findViewById<TextInputEditText>(R.id.etWeight), user.weight.toString()) -> false
            !isSame(findViewById<TextInputEditText>(R.id.etBirthDate), formatProfileDate(user.birthDate)) -> false
            !isSame(findViewById<TextInputEditText>(R.id.etHometown), user.city) -> false
            user.handedness != getHand() -> false
            user.gender != getGender() -> false
            else -> true
        }

        findViewById<TextView>(R.id.tvSaveChanges).makeVisible(!isUnchanged)
    }

    /**
     * Surrounding spaces are ignored, so " Oslo " matches "Oslo". A null value never matches,
     * because the field text is always a String.
     */
    private fun isSame(v: EditText, value: String?) : Boolean {
        return v.text.toString().trim() == value
    }

    /**
     * Maps the checked radio to the User constant; anything other than male checked gives female.
     */
    private fun getGender(): Int {
        return when (findViewById<RadioButton>(R.id.rbMale).isChecked) {
            true -> User.GENDER_MALE
            false -> User.GENDER_FEMALE
        }
    }

    private fun getHand(): Int {
        return when (findViewById<RadioButton>(R.id.rbRight).isChecked) {
            true -> User.HAND_RIGHT
            false -> User.HAND_LEFT
        }
    }

    /**
     * Used only by updateUser; the height and weight unit radios are not part of the change check.
     */
    private fun getHeightUnit(): Int {
        return when (findViewById<RadioButton>(R.id.rbHeightCM).isChecked) {
            true -> User.UNIT_HEIGHT_CM
            false -> User.UNIT_HEIGHT_FT
        }
    }

    private fun getWeightUnit(): Int {
        return when (findViewById<RadioButton>(R.id.rbWeightKG).isChecked) {
            true -> User.UNIT_WEIGHT_KG
            false -> User.UNIT_WEIGHT_LBS
        }
    }

    /**
     * Writes the form straight into the shared user object before the request, so it already holds
     * the edits whether or not the save succeeds.
     */
    private fun updateUser() {
        user.firstName = findViewById<TextInputEditText>(R.id.etUserName).get()
        user.lastName = findViewById<TextInputEditText>(R.id.etUserSecondName).get()
        user.birthDate = convertPickedToDate(findViewById<TextInputEditText>(R.id.etBirthDate).get())
        user.city = findViewById<TextInputEditText>(R.id.etHometown).get()
        user.handicap = findViewById<TextInputEditText>(R.id.etHandicap).get("0").toInt()
        user.height = findViewById<TextInputEditText>(R.id.etHeight).get("0").toDouble()
        user.weight = findViewById<TextInputEditText>(R.id.etWeight).get("0").toDouble()
        user.lengthUnit = getHeightUnit()
        user.weightUnit = getWeightUnit()
        user.handedness = getHand()
        user.gender = getGender()

        // On success the save control is hidden and the server copy is fetched, which refills the
        // form through setupData.
        mViewModel.updateUser(user).observe(this, SObserver({
            findViewById<TextView>(R.id.tvSaveChanges).makeVisible(false)
            getServerData()
        }, {
            handleError(it)
        }))
    }
    
    private fun onFacebookClick() {
        mViewModel.loginFacebook(this)
    }

    /**
     * Subscribes once in onCreate; each sign-in result that arrives later is routed by
     * onFacebookResponse.
     */
    private fun prepareFacebook() {
        mViewModel.prepareFacebook().observe(this, SObserver({
            onFacebookResponse(it)
        }, {
            handleError(it)
        }))
    }

    /**
     * The current link state picks the action, so the same button both links and unlinks;
     * setupData sets its label from the same flag.
     */
    private fun onFacebookResponse(data: FacebookSignInRequest) {
        if (!user.isLinkedWithFacebook)
            linkFacebook(data)
        else
            unlinkFacebook(data)
    }

    /**
     * After linking, a fresh server load updates isLinkedWithFacebook and so the button label.
     */
    private fun linkFacebook(data: FacebookSignInRequest) {
        mViewModel.linkUser(data).observe(this, SObserver({
            getServerData()
        }, {
            handleError(it)
        }))
    }

    /**
     * Mirrors linkFacebook, and again reloads so the label flips back.
     */
    private fun unlinkFacebook(data: FacebookSignInRequest) {
        mViewModel.unlinkUser(data).observe(this, SObserver({
            getServerData()
        }, {
            handleError(it)
        }))
    }

}
