// Texts of WeatherConnector.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'Current weather and forecasts of a city': 'Météo actuelle et prévisions d\'une ville',
        'Weather': 'Météo',
        'City': 'Ville',
        'e.g. Paris,FR': 'ex. Paris,FR',
        'API key': 'Clé d\'API',
        'Your OpenWeatherMap API key': 'Votre clé d\'API OpenWeatherMap',
        'Units': 'Unités',
        'Get a free API key on openweathermap.org': 'Obtenez une clé d\'API gratuite sur openweathermap.org',
        'Metric (°C)': 'Métriques (°C)',
        'Imperial (°F)': 'Impériales (°F)'
    }
};
