// Stand-in for the w3CodeColor highlighting script, which no registry serves. It hands the work on
// to highlight.js, which the build copies beside it from its webjar; html is highlighted as xml.
function w3CodeColor(element, mode) {
    element.classList.add("language-" + (mode === "html" ? "xml" : mode));
    hljs.highlightElement(element);
}
