// The reader page: shows one page of the page set in data.js (written by PageLoader) and talks to ReaderJsBridge ("Android").
// Pages are cut every WpP words, as sip.html counts them. No inline script in reader.html: ReaderJsBridge re-parses the page.

// defaults, overridden by data.js
var PAGESET = { NEXT: "next", PREVIOUS: "previous" };
var textToSpeech = false, nightMode = false, fontColor = 0, highlights = [], bookmarks = null;
var pageTranzitionLTR = 14, pageTransitionRTL = 13, selectedPageIdx = null, selectedPageFirstCharIdx = null;

var pages = [];   // [start, end) of each page in pagesetHTML
var current = 0;

function hash(s) {
    var h = 0;
    for (var i = 0; i < s.length; i++) h = (h * 31 + s.charCodeAt(i)) | 0;
    return h;
}

function cut(text, wpp) {
    var result = [], re = /\S+/g, m, count = 0, start = 0;
    while ((m = re.exec(text)) != null) {
        if (count == wpp) { result.push([start, m.index]); start = m.index; count = 0; }
        count++;
    }
    result.push([start, text.length]);
    return result;
}

function pageOf(offset) {
    for (var i = 0; i < pages.length; i++) if (offset < pages[i][1]) return i;
    return pages.length - 1;
}

function render() {
    var el = document.getElementById('page'), p = pages[current], pos = p[0], html = '';
    highlights.map(function (h) {
        return { id: h.id, color: h.color, black: h.blackText, s: Math.max(h.start - pagesetOffset, p[0]), e: Math.min(h.end - pagesetOffset, p[1]) };
    }).filter(function (h) { return h.s >= pos && h.s < h.e; }).sort(function (a, b) { return a.s - b.s; }).forEach(function (h) {
        if (h.s < pos) return;
        html += pagesetHTML.substring(pos, h.s) + '<span class="highlight" id="' + h.id + '" style="background:' + h.color
            + (h.black ? ';color:#000' : '') + '">' + pagesetHTML.substring(h.s, h.e) + '</span>';
        pos = h.e;
    });
    html += pagesetHTML.substring(pos, p[1]);
    el.innerHTML = html.replace(/\{end-page\}|\{dp\}/g, '');
    el.setAttribute('pagesetnb', pagesetNb);   // ReaderJsBridge keeps only the pages of the current page set
    el.style.color = 'rgb(' + fontColor + ',' + fontColor + ',' + fontColor + ')';
}

function show(index) {
    if (index >= pages.length) { Android.NextPagesSet(document.documentElement.outerHTML); return; }
    if (index < 0) { Android.PreviousPagesSet(document.documentElement.outerHTML); return; }
    current = index;
    render();
    Android.PageUpdate(String(pagesetNb), String(pages[current][0]), String(firstPageOffset + current));
    if (textToSpeech) TextToSpeech();
}

// visible chars before (node, offset) in the page -> position in pagesetHTML (tags and markers take no room)
function rawIndex(node, offset) {
    var r = document.createRange();
    r.setStart(document.getElementById('page'), 0);
    r.setEnd(node, offset);
    var n = r.toString().length, text = pagesetHTML, i = pages[current][0];
    while (i < pages[current][1] && n > 0) {
        if (text.charAt(i) == '<' && text.indexOf('>', i) != -1) i = text.indexOf('>', i) + 1;
        else if (text.substr(i, 10) == '{end-page}') i += 10;
        else if (text.substr(i, 4) == '{dp}') i += 4;
        else { if (text.charAt(i) == '&' && text.indexOf(';', i) != -1) i = text.indexOf(';', i); i++; n--; }
    }
    return i;
}

// Java -> JS

// no argument: highlight the selection; (id, color, blackText): change a highlight
function setHighlight(id, color, blackText) {
    if (arguments.length == 0) {
        var sel = window.getSelection();
        if (sel.rangeCount == 0 || sel.isCollapsed) return;
        var r = sel.getRangeAt(0), s = rawIndex(r.startContainer, r.startOffset), e = rawIndex(r.endContainer, r.endOffset);
        var text = sel.toString(), start = pages[current][0];
        id = 'h' + new Date().getTime();
        Android.setHighlight(id, hash(text), s - start, e - start, text);
        highlights.push({ id: id, color: '#ffeb3b', blackText: true, start: pagesetOffset + s, end: pagesetOffset + e, text: text });
        sel.removeAllRanges();
    } else {
        highlights.forEach(function (h) { if (h.id == id) { h.color = color; h.blackText = blackText; } });
    }
    render();
}

function removeHighlight(id) {
    highlights = highlights.filter(function (h) { return h.id != id; });
    render();
}

function TextToSpeech() {
    Android.TextToSpeech(document.getElementById('page').textContent);
}

function ChangePage(transition, direction) {
    show(direction == 'left' ? current + 1 : current - 1);
}

function SetFontSize(size) {
    document.body.style.fontSize = size + 'px';
}

function setFontColor(color) {
    fontColor = color;
    render();
}

function setNightMode(color) {
    nightMode = true;
    document.body.style.background = document.getElementById('page').style.background = '#000';
    setFontColor(color);
}

function resetNightMode(color) {
    nightMode = false;
    document.body.style.background = document.getElementById('page').style.background = '#fff';
    setFontColor(color);
}

window.onload = function () {
    if (typeof pagesetHTML == 'undefined' || !document.body.dir) return;   // the bare template (dir=""): only PageLoader's page acts on data.js
    pages = cut(pagesetHTML, parseInt(WpP) || 250);
    if (selectedPageIdx != null) current = selectedPageIdx - firstPageOffset;
    else if (selectedPageFirstCharIdx != null) current = pageOf(selectedPageFirstCharIdx);   // already inside the page set
    else current = (pagesetType == PAGESET.PREVIOUS) ? pages.length - 1 : 0;
    current = Math.max(0, Math.min(current, pages.length - 1));
    (bookmarks || []).forEach(function (b) { Android.UpdateBookmarkPage(b, firstPageOffset + pageOf(b - pagesetOffset)); });
    document.getElementById('page').onclick = function (event) {
        if (event.target.className == 'highlight') Android.updateHighlight(event.target.id);
        else if (event.clientX < window.innerWidth / 3) show(current - 1);
        else if (event.clientX > 2 * window.innerWidth / 3) show(current + 1);
        else Android.ShowActionBar();
    };
    Android.LoadActionDrawer();
    show(current);
};
