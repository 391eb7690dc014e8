var i18n = {
    en: {},
    fr: {
        "Steps, distance, calories and weight of your Jawbone UP account": "Pas, distance, calories et poids de votre compte Jawbone UP",
        "Sign in to your Jawbone UP account": "Connectez-vous à votre compte Jawbone UP",
        "Reading your account...": "Lecture de votre compte...",
        "Sign in again": "Se reconnecter",
        "Delete this system": "Supprimer ce système",
        "Could not read your Jawbone UP account": "Impossible de lire votre compte Jawbone UP",
        "Steps": "Pas",
        "Distance": "Distance",
        "Calories": "Calories",
        "Weight": "Poids"
    }
};
