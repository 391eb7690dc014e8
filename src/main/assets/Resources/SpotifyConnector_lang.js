var i18n = {
    en: {},
    fr: {
        "The players and playlists of your Spotify account": "Les lecteurs et les listes de lecture de votre compte Spotify",
        "Sign in to your Spotify account": "Connectez-vous à votre compte Spotify",
        "Reading your account...": "Lecture de votre compte...",
        "Sign in again": "Se reconnecter",
        "Delete this system": "Supprimer ce système",
        "Could not read your Spotify account": "Impossible de lire votre compte Spotify",
        "Playlists": "Listes de lecture"
    }
};
