var i18n = {
    en: {},
    fr: {
        "The devices of your Zipabox, through your Zipato account": "Les appareils de votre Zipabox, par votre compte Zipato",
        "Your Zipato account": "Votre compte Zipato",
        "E-mail": "E-mail",
        "Password": "Mot de passe",
        "Signing in...": "Connexion...",
        "Sign in again": "Se reconnecter",
        "Delete this system": "Supprimer ce système",
        "Wrong e-mail or password": "E-mail ou mot de passe incorrect"
    }
};
