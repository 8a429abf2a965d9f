document.getElementById("root").textContent = "HMFAPP stand-in site";
