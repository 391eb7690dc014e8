var i18n = {
    en: {},
    fr: {
        "Steps, calories, distance, floors and weight of your Fitbit account": "Pas, calories, distance, étages et poids de votre compte Fitbit",
        "Sign in to your Fitbit account": "Connectez-vous à votre compte Fitbit",
        "Reading your account...": "Lecture de votre compte...",
        "Sign in again": "Se reconnecter",
        "Delete this system": "Supprimer ce système",
        "Could not read your Fitbit account": "Impossible de lire votre compte Fitbit",
        "Steps": "Pas",
        "Calories": "Calories",
        "Distance": "Distance",
        "Floors": "Étages",
        "Weight": "Poids"
    }
};
