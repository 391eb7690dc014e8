var i18n = {
    en: {
        "co2": "CO2",
        "noise": "noise",
        "pressure": "pressure"
    },
    fr: {
        "The weather stations of your Netatmo account": "Les stations météo de votre compte Netatmo",
        "Sign in to your Netatmo account": "Connectez-vous à votre compte Netatmo",
        "Reading your account...": "Lecture de votre compte...",
        "Sign in again": "Se reconnecter",
        "Delete this system": "Supprimer ce système",
        "No weather station in your Netatmo account": "Aucune station météo dans votre compte Netatmo",
        "co2": "CO2",
        "noise": "bruit",
        "pressure": "pression"
    }
};
