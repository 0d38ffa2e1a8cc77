package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.model.EshopItem

/*
 * The actions of the e-shop list rows and headers.
 */

/** "Přihlásit": the NIA login. */
fun EshopFragment.showRegistrationAction(): () -> Unit = {
    EshopRegistrationFragment.showDialog(fm = childFragmentManager)
}

/** The VS payment before login: a payment needs the NIA login first. */
fun EshopFragment.registrationCustomPaymentAction(): () -> Unit = {
    EshopRegistrationFragment.showDialog(fm = childFragmentManager)
}

/** "Profil": the user's NIA identity and log out. */
fun EshopFragment.securedProfileAction(): () -> Unit = {
    navigator?.navigate(EshopProfilFragment())
}

/** An item row: its detail with the payments and the pay button. */
fun EshopFragment.securedEshopItemAction(eshopItem: EshopItem): () -> Unit = {
    navigator?.navigate(EshopDetailFragment.newInstance(eshopItem, sectionTitle))
}

/** The VS payment row: a payment with a variable symbol and amount of the user's choice. */
fun EshopFragment.securedCustomPaymentAction(): () -> Unit = {
    navigator?.navigate(EshopCustomPaymentFragment.newInstance(sectionTitle))
}
