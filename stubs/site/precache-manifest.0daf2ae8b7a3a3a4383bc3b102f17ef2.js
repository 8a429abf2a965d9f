self.__precacheManifest = [
  { "revision": "35a1552c3a9c84fccebe", "url": "/index.html" },
  { "url": "/static/css/main.css" },
  { "url": "/static/js/main.js" }
];
