var i18n = {
    en: {
        "disarmed": "Disarmed",
        "partial": "Partial",
        "armed": "Armed"
    },
    fr: {
        "The alarm, sensors and cameras of your Somfy Protect account": "L'alarme, les détecteurs et les caméras de votre compte Somfy Protect",
        "Sign in to your Somfy Protect account": "Connectez-vous à votre compte Somfy Protect",
        "Reading your account...": "Lecture de votre compte...",
        "Sign in again": "Se reconnecter",
        "Delete this system": "Supprimer ce système",
        "No home in your Somfy Protect account": "Aucune maison dans votre compte Somfy Protect",
        "disarmed": "Désactivée",
        "partial": "Partielle",
        "armed": "Activée"
    }
};
