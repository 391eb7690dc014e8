var i18n = {
    en: {},
    fr: {
        "Weight and activity of your Withings account": "Poids et activité de votre compte Withings",
        "Sign in to your Withings account": "Connectez-vous à votre compte Withings",
        "Reading your account...": "Lecture de votre compte...",
        "Sign in again": "Se reconnecter",
        "Delete this system": "Supprimer ce système",
        "Could not read your Withings account": "Impossible de lire votre compte Withings",
        "Weight": "Poids",
        "Steps": "Pas",
        "Distance": "Distance",
        "Calories": "Calories"
    }
};
