// Lets a TV remote use the skills page: arrow keys move between its links and buttons, OK opens
// the focused one, and the focused one is outlined. A second run on the same page changes nothing.
(() => {
    if (window.__skillsRemote) return;
    window.__skillsRemote = true;
    const style = document.createElement('style');
    style.textContent = 'a:focus, button:focus { outline: 4px solid #a7cbff; outline-offset: 3px; }';
    document.head.appendChild(style);
    const targets = () => Array.from(document.querySelectorAll('a[href], button:not([disabled])'))
        .filter(item => item.offsetParent !== null);
    document.addEventListener('keydown', event => {
        const step = { ArrowDown: 1, ArrowRight: 1, ArrowUp: -1, ArrowLeft: -1 }[event.key];
        const items = targets();
        const index = items.indexOf(document.activeElement);
        if (step !== undefined) {
            const next = items[Math.min(Math.max(index + step, 0), items.length - 1)];
            if (next) { next.focus(); next.scrollIntoView({ block: 'center' }); event.preventDefault(); }
        } else if (event.key === 'Enter' && index >= 0) {
            items[index].click();
            event.preventDefault();
        }
    });
    const first = targets()[0];
    if (first && !targets().includes(document.activeElement)) first.focus();
})();
