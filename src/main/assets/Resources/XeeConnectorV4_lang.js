var i18n = {
    en: {},
    fr: {
        "The vehicles of your Xee account": "Les véhicules de votre compte Xee",
        "Sign in to your Xee account": "Connectez-vous à votre compte Xee",
        "Reading your account...": "Lecture de votre compte...",
        "Sign in again": "Se reconnecter",
        "Delete this system": "Supprimer ce système",
        "Could not read your Xee account": "Impossible de lire votre compte Xee",
        "fuel": "carburant",
        "odometer": "compteur"
    }
};
