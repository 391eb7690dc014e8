var i18n = {
    en: {},
    fr: {
        "The lights, switches, locks and sensors of your Wink account": "Les lampes, interrupteurs, serrures et détecteurs de votre compte Wink",
        "Sign in to your Wink account": "Connectez-vous à votre compte Wink",
        "Reading your account...": "Lecture de votre compte...",
        "Sign in again": "Se reconnecter",
        "Delete this system": "Supprimer ce système",
        "Could not read your Wink account": "Impossible de lire votre compte Wink"
    }
};
