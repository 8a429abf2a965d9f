self.__precacheManifest = [
  { "url": "/index.html" },
  { "url": "/static/css/main.css" },
  { "url": "/static/js/main.js" }
];
