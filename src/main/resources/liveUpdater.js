/*
 * Live updates for Lakeshore pages. Each control posts its own name and value, and "s", its value
 * ("" where it has none), to the uri of a LiveRequestHandler, which runs the callbacks and answers
 * an XML document: each element with an id in its body replaces the element with that id in the
 * page.
 */

// the name and value pairs that a control sends; a checkbox sends true or false
function liveFieldPairs(element) {
    var type = (element.type || '').toLowerCase();
    var pairs = [];
    if (!element.name || type == 'file' || type == 'submit' || type == 'image' || type == 'button') {
        return pairs;
    }
    if (type == 'checkbox') {
        pairs.push([element.name, element.checked ? 'true' : 'false']);
    } else if (type == 'radio') {
        if (element.checked) {
            pairs.push([element.name, element.value]);
        }
    } else if (type == 'select-multiple') {
        for (var i = 0; i < element.options.length; i++) {
            if (element.options[i].selected) {
                pairs.push([element.name, element.options[i].value]);
            }
        }
    } else {
        pairs.push([element.name, element.value]);
    }
    return pairs;
}

function livePost(uri, pairs, value, postFunc) {
    var body = [];
    pairs.push(['s', value]);
    for (var i = 0; i < pairs.length; i++) {
        body.push(encodeURIComponent(pairs[i][0]) + '=' + encodeURIComponent(pairs[i][1]));
    }
    var request = new XMLHttpRequest();
    request.open('POST', uri, true);
    request.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
    request.onreadystatechange = function () {
        if (request.readyState == 4 && request.status == 200) {
            liveUpdate(request.responseText);
            if (postFunc) {
                postFunc();
            }
        }
    };
    request.send(body.join('&'));
}

// puts each outermost element with an id of the answer in place of the page's element with that id
function liveUpdate(answer) {
    var blocks = new DOMParser().parseFromString(answer, 'text/html').body.querySelectorAll('[id]');
    for (var i = 0; i < blocks.length; i++) {
        var old = document.getElementById(blocks[i].id);
        if (old && !blocks[i].parentNode.closest('[id]')) {
            var block = document.importNode(blocks[i], true);
            old.parentNode.replaceChild(block, old);
            // scripts that come with an answer do not run by themselves
            var scripts = block.getElementsByTagName('script');
            for (var j = 0; j < scripts.length; j++) {
                var script = document.createElement('script');
                script.text = scripts[j].text;
                scripts[j].parentNode.replaceChild(script, scripts[j]);
            }
        }
    }
}

function liveSearch(id, uri, eventType, preFunc, postFunc) {
    var element = document.getElementById(id);
    var handler = function () {
        if (preFunc) {
            preFunc();
        }
        var pairs = liveFieldPairs(element);
        livePost(uri, pairs, pairs.length > 0 ? pairs[0][1] : '', postFunc);
    };
    if (eventType == 'CHANGE') {
        element.onchange = handler;
    } else if (eventType == 'KEY_PRESS') {
        element.onkeyup = handler;
    } else if (eventType == 'CLICK') {
        element.onclick = handler;
    }
}

// sends every field of the form, and the button that submitted it
function liveForm(formId, uri) {
    var form = document.getElementById(formId);
    form.onsubmit = function (event) {
        var pairs = [];
        for (var i = 0; i < form.elements.length; i++) {
            pairs = pairs.concat(liveFieldPairs(form.elements[i]));
        }
        var submitter = event.submitter;
        if (submitter && submitter.type == 'image') {
            pairs.push([submitter.name + '.x', '0'], [submitter.name + '.y', '0']);
        } else if (submitter && submitter.name) {
            pairs.push([submitter.name, submitter.value]);
        }
        livePost(uri, pairs, '', null);
        return false;
    };
}

function liveUpdaterUri(id, uri) {
    return liveUpdaterUriFunc(id, uri, null, null);
}

function liveUpdaterUriFunc(id, uri, postFunc, preFunc) {
    return function () {
        if (preFunc) {
            preFunc();
        }
        livePost(uri, [], '', postFunc);
        return false;
    };
}

// shows the popup's list under the input on each key typed; a click on an item puts its text
// into the input and hides the list
function autocomplete(inputId, popupId, uri) {
    var input = document.getElementById(inputId);
    input.onkeyup = function () {
        livePost(uri, liveFieldPairs(input), input.value, function () {
            var popup = document.getElementById(popupId);
            var items = popup.getElementsByTagName('li');
            popup.className = 'autocomplete';
            popup.style.display = items.length > 0 ? 'block' : 'none';
            for (var i = 0; i < items.length; i++) {
                items[i].onclick = function () {
                    input.value = this.textContent;
                    popup.style.display = 'none';
                };
            }
        });
    };
}
