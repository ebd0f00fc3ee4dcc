// Stand-in for the school server (and, through classroom.js, the teacher's classroom PC) of the iat student app.
// node stubs/server/server.js [PORT]   (default 8080; the classroom PC listens on PORT+1)
// Data is loaded from seed.json at start and kept in memory; every answer is computed from it and from what
// the app posts. Files named by resource ids live in files/ (id = file name up to its first dot); uploads
// are kept in memory.
'use strict';

const fs = require('fs');
const http = require('http');
const path = require('path');
const crypto = require('crypto');
const {WebSocketServer} = require('ws');

const PORT = parseInt(process.argv[2] || process.env.PORT || '8080', 10);
const FILES = path.join(__dirname, 'files');
const PAGE = 20;

// ---- clock: every stored time is unique and increasing, so "changed after last_sync_time" never misses a row
let lastTick = 0;
function tick() {
    const now = Date.now();
    lastTick = now > lastTick ? now : lastTick + 1;
    return lastTick;
}

// ---- data
const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));
const data = seed;
const T0 = tick();

function dayMs(s) {                // "yyyy-MM-dd" -> local midnight, ms
    const p = s.split('-').map(Number);
    return new Date(p[0], p[1] - 1, p[2]).getTime();
}
function ymd(d) {
    const z = n => (n < 10 ? '0' : '') + n;
    return d.getFullYear() + '-' + z(d.getMonth() + 1) + '-' + z(d.getDate());
}

function load() {
    const today = new Date(T0);
    for (const t of data.terms) {
        if (typeof t.startDate === 'string') t.startDate = dayMs(t.startDate);
        if (typeof t.endDate === 'string') t.endDate = dayMs(t.endDate) + 24 * 3600 * 1000 - 1;
    }
    for (const l of data.lessons) {
        if (l.day !== undefined) l.date = ymd(new Date(today.getFullYear(), today.getMonth(), today.getDate() + l.day));
    }
    let i = 0;
    for (const list of [data.chats, data.articles, data.comments]) {
        for (const r of list) if (r.createTime === undefined) r.createTime = T0 - (r.ago || 0) * 60000 - (i++ % 1000);
    }
    for (const a of data.articles) {
        a.status = a.status || 'NORMAL';
        a.labels = a.labels || [];
        a.praises = a.praises || [];
        a.favorites = a.favorites || [];
    }
    for (const c of data.comments) {
        c.praises = c.praises || [];
        c.criticizes = c.criticizes || [];
        c.status = c.status || 'NORMAL';
    }
    for (const c of data.chats) c.status = c.status || 'NORMAL';
    for (const list of [data.terms, data.periods, data.classrooms, data.courses, data.lessons, data.acts,
        data.students, data.teams, data.articles, data.comments]) {
        for (const r of list) if (r.updateTime === undefined) r.updateTime = T0;
    }
    // memberships carry their own time, so a student's profile change re-sends the member rows
    data.memberships = [];
    for (const t of data.teams) {
        for (const no of t.members) data.memberships.push({teamId: t.teamId, studentNo: no, statusId: 'NORMAL', updateTime: T0});
    }
    // seeded answers: choice answers are scored against the content's correct data
    for (const a of data.answers) {
        const c = findContent(a.act_id, a.content_id);
        if (c && c.content_type === '2') a.gotScore = scoreChoice(c, a.data);
        a.gotScore = a.gotScore || 0;
        a.updateTime = T0;
    }
    data.uploads = {};             // id -> {name, buf}
    data.readed = {};              // studentNo -> [act ids reported read]
    data.seen = {};                // studentNo -> {teamId/type -> time of the last list}
}

const byId = (list, key, id) => list.find(r => String(r[key]) === String(id));
const student = no => byId(data.students, 'studentNo', no);
const course = id => byId(data.courses, 'courseId', id);
const lesson = id => byId(data.lessons, 'lessonId', id);
const act = id => byId(data.acts, 'act_id', id);
const team = id => byId(data.teams, 'teamId', id);

function findContent(actId, contentId) {
    const a = act(actId);
    if (!a) return null;
    if (a.content_id === contentId) return a;
    return (a.items || []).find(i => i.content_id === contentId) || null;
}

function norm(s) {                 // choice answers are flag strings, "01" == "010000"
    s = String(s || '');
    while (s.length < 6) s += '0';
    return s;
}
function scoreChoice(c, answer) {
    if (!(c.score > 0)) return 0;
    const a = norm(answer);
    return a.indexOf('1') >= 0 && a === norm(c.correct_data) ? c.score : 0;
}

// ---- per-student views of the course data
function enrolled(no) {
    return data.courses.filter(c => (c.students || []).indexOf(no) >= 0);
}
function lessonsOf(courseId) {
    return data.lessons.filter(l => l.courseId === courseId);
}
function actsOf(lessonId) {
    return data.acts.filter(a => a.lesson_id === lessonId);
}
function answersOf(no, actId) {
    return data.answers.filter(a => a.studentNo === no && a.act_id === actId);
}
function scoredContents(a) {       // the contents of an act that carry a score
    const list = a.content_type === '4' ? (a.items || []) : [a];
    return list.filter(c => (c.content_type === '2' || c.content_type === '3') && c.score > 0);
}
function maxTime(list, f) {
    let m = 0;
    for (const r of list) m = Math.max(m, f(r));
    return m;
}
function actsTime(l) {
    return maxTime(actsOf(l.lessonId), a => a.updateTime);
}
function answersTime(no, l) {
    return maxTime(actsOf(l.lessonId), a => maxTime(answersOf(no, a.act_id), x => x.updateTime));
}
function lessonScores(no, l) {
    const s = {score_bef: 0, got_score_bef: 0, score_cur: 0, got_score_cur: 0, score_aft: 0, got_score_aft: 0};
    for (const a of actsOf(l.lessonId)) {
        const k = a.act_type === '1' ? 'bef' : a.act_type === '3' ? 'aft' : 'cur';
        for (const c of scoredContents(a)) {
            s['score_' + k] += c.score;
            const ans = answersOf(no, a.act_id).find(x => x.content_id === c.content_id);
            if (ans) s['got_score_' + k] += ans.gotScore;
        }
    }
    return s;
}

function courseJson(no, c) {
    let score = 0, got = 0;
    for (const l of lessonsOf(c.courseId)) {
        const s = lessonScores(no, l);
        score += s.score_bef + s.score_cur + s.score_aft;
        got += s.got_score_bef + s.got_score_cur + s.got_score_aft;
    }
    return {
        courseId: c.courseId, termId: c.termId, subject: c.subject, teacherId: c.teacherId, teacher: c.teacher,
        shortName: c.shortName, credit: c.credit, clazz: c.clazz, score: score, gotScore: got,
        lastUpdateTime: Math.max(c.updateTime, maxTime(lessonsOf(c.courseId), l => Math.max(l.updateTime, actsTime(l))))
    };
}
function lessonJson(no, l) {
    return Object.assign({
        lessonId: l.lessonId, course_id: l.courseId, courseId: l.courseId, termId: course(l.courseId).termId,
        seq_num: l.seq_num, lessonTitle: l.lessonTitle, period_id_start: l.period_id_start, period_id_end: l.period_id_end,
        classroomId: l.classroomId, date: l.date
    }, lessonScores(no, l));
}
const ACT_HIDDEN = {lesson_id: 1, updateTime: 1};
function actJson(a) {
    const o = {isActive: 0, status: 'AS_NORMAL', groupMode: 0, prior_num: 0, seq: 1, allow_mult: '0', option_num: 0,
        reply_type: '1', correct_data_type: '1', correct_data: ''};
    for (const k of Object.keys(a)) if (!ACT_HIDDEN[k]) o[k] = a[k];
    return o;
}
function answerJson(x) {
    const o = {act_id: x.act_id, content_id: x.content_id, seq_num: act(x.act_id).seq_num, data: x.data, gotScore: x.gotScore};
    if (x.marks !== undefined) o.marks = x.marks;
    if (x.notation !== undefined) o.notation = x.notation;
    return o;
}

// ---- community views
function person(id) {              // a student or a teacher, for creator names and heads
    const s = student(id);
    if (s) return {nickname: s.nickname || s.truename, headImg: s.headImg};
    const t = byId(data.teachers || [], 'id', id);
    return t ? {nickname: t.name, headImg: t.headImg} : {nickname: String(id), headImg: ''};
}
function myTeams(no) {
    return data.teams.filter(t => data.memberships.some(m => m.teamId === t.teamId && m.studentNo === no && m.statusId === 'NORMAL'));
}
function isMember(no, teamId) {
    return myTeams(no).some(t => t.teamId === teamId);
}
function labelIndex() {
    const idx = {};
    (function walk(list) {
        for (const l of list || []) {
            idx[l.id] = l;
            walk(l.subs);
        }
    })(data.labels);
    return idx;
}
function topComments(a) {
    return data.comments.filter(c => c.pId === a.articleId && c.status !== 'FORBID');
}
function articleJson(no, a) {
    const p = person(a.creatorNo);
    const idx = labelIndex();
    return {
        teamId: a.teamId, articleId: a.articleId, type: a.type, title: a.title, summary: a.summary || '',
        dataResourceId: a.dataResourceId || '', objectInfo: a.objectInfo || '', createTime: a.createTime,
        favoriteCnt: a.favorites.length, praiseCnt: a.praises.length, commentCnt: topComments(a).length,
        status: a.status, creatorNo: a.creatorNo, creatorNickname: p.nickname, creatorHeadImg: p.headImg,
        isFavorite: a.favorites.indexOf(no) >= 0 ? 1 : 0, isPraise: a.praises.indexOf(no) >= 0 ? 1 : 0,
        labels: a.labels.filter(id => idx[id]).map(id => ({id: id, title: idx[id].title}))
    };
}
function commentJson(no, c) {
    const p = person(c.creatorNo);
    return {
        articleId: c.id, pId: c.pId, creatorNo: c.creatorNo, creatorNickname: p.nickname, creatorHeadImg: p.headImg,
        data: c.data, createTime: c.createTime, status: c.elite ? 1 : 0,
        isPraise: c.praises.indexOf(no) >= 0 ? 1 : c.criticizes.indexOf(no) >= 0 ? 2 : 0,
        praiseCnt: c.praises.length, criticizeCnt: c.criticizes.length
    };
}
function rootArticle(id) {         // the article a comment (or reply) hangs under
    for (let n = 0; n < 50; n++) {
        const a = byId(data.articles, 'articleId', id);
        if (a) return a;
        const c = byId(data.comments, 'id', id);
        if (!c) return null;
        id = c.pId;
    }
    return null;
}
function chatJson(m) {
    const o = {id: m.id, toId: m.toId, toType: 'TEAM', createTime: m.createTime, chatType: m.chatType, status: m.status,
        data: m.data, creatorId: m.creatorId};
    if (m.articleId) o.articleId = m.articleId;
    return o;
}

// ---- chat WebSocket: authCode -> student, student -> open sockets
const authCodes = {};
const sockets = {};
function push(teamId, obj) {
    const text = JSON.stringify(obj);
    for (const m of data.memberships) {
        if (m.teamId !== teamId || m.statusId !== 'NORMAL') continue;
        for (const ws of sockets[m.studentNo] || []) if (ws.readyState === 1) ws.send(text);
    }
}

// ---- sessions
const sessions = {};               // JSESSIONID -> studentNo
function sessionOf(req) {
    const m = /(?:^|;\s*)JSESSIONID=([^;]+)/.exec(req.headers.cookie || '');
    return m && sessions[m[1]] ? {sid: m[1], no: sessions[m[1]]} : null;
}

// ---- ids for new rows
const seqs = {};
function newId(prefix) {
    let id;
    do id = prefix + (seqs[prefix] = (seqs[prefix] || 0) + 1); while (data.uploads[id] || byId(data.chats, 'id', id) || byId(data.articles, 'articleId', id)
        || byId(data.comments, 'id', id) || fileFor(id));
    return id;
}

// ---- files
const TYPES = {'.png': 'image/png', '.jpg': 'image/jpeg', '.jpeg': 'image/jpeg', '.pdf': 'application/pdf',
    '.html': 'text/html; charset=utf-8', '.apk': 'application/vnd.android.package-archive', '.amr': 'audio/amr',
    '.mp3': 'audio/mpeg', '.doc': 'application/msword'};
function fileFor(id) {             // resource id -> file in files/ named "<id>.<ext>"
    if (!id || /[\/\\]/.test(id)) return null;
    const name = fs.readdirSync(FILES).find(f => f.split('.')[0] === id);
    return name ? path.join(FILES, name) : null;
}
function sendResource(res, id) {
    const up = data.uploads[id];
    if (up) return sendBytes(res, up.buf, up.name);
    const f = fileFor(id);
    if (f) return sendBytes(res, fs.readFileSync(f), f);
    notFound(res);
}
function sendBytes(res, buf, name) {
    res.writeHead(200, {'Content-Type': TYPES[path.extname(name).toLowerCase()] || 'application/octet-stream',
        'Content-Length': buf.length});
    res.end(buf);
}
function notFound(res) {
    res.writeHead(404, {'Content-Type': 'text/plain'});
    res.end('not found');
}
function json(res, obj, headers) {
    const body = Buffer.from(JSON.stringify(obj), 'utf8');
    res.writeHead(200, Object.assign({'Content-Type': 'application/json;charset=UTF-8', 'Content-Length': body.length}, headers || {}));
    res.end(body);
}
const ok = (res, obj) => json(res, Object.assign({code: 0}, obj || {}));
const fail = (res, msg, code) => json(res, {code: code === undefined ? -1 : code, msg: msg});

// ---- request bodies: urlencoded form or multipart (files keep their bytes)
function readBody(req) {
    return new Promise((resolve, reject) => {
        const chunks = [];
        let size = 0;
        req.on('data', c => {
            size += c.length;
            if (size > 32 * 1024 * 1024) {
                reject(new Error('body too large'));
                req.destroy();
            } else chunks.push(c);
        });
        req.on('end', () => resolve(Buffer.concat(chunks)));
        req.on('error', reject);
    });
}
function parseMultipart(buf, boundary) {
    const fields = {}, files = {};
    const delim = Buffer.from('--' + boundary);
    let pos = buf.indexOf(delim);
    while (pos >= 0) {
        let start = pos + delim.length;
        if (buf.slice(start, start + 2).toString() === '--') break;
        start += 2;                                    // CRLF after the boundary
        const next = buf.indexOf(delim, start);
        if (next < 0) break;
        const part = buf.slice(start, next - 2);       // CRLF before the next boundary
        const sep = part.indexOf('\r\n\r\n');
        if (sep >= 0) {
            const head = part.slice(0, sep).toString('utf8');
            const body = part.slice(sep + 4);
            const name = /name="([^"]*)"/i.exec(head);
            const filename = /filename="([^"]*)"/i.exec(head);
            if (name) {
                if (filename) files[name[1]] = {filename: filename[1], data: body};
                else fields[name[1]] = body.toString('utf8');
            }
        }
        pos = next;
    }
    return {fields, files};
}
async function params(req, url) {
    const p = {fields: {}, files: {}};
    for (const [k, v] of url.searchParams) p.fields[k] = v;
    if (req.method !== 'POST' && req.method !== 'PUT') return p;
    const buf = await readBody(req);
    const type = req.headers['content-type'] || '';
    const b = /boundary=(?:"([^"]+)"|([^;]+))/i.exec(type);
    if (/multipart\/form-data/i.test(type) && b) {
        const m = parseMultipart(buf, b[1] || b[2]);
        Object.assign(p.fields, m.fields);
        p.files = m.files;
    } else {
        for (const [k, v] of new URLSearchParams(buf.toString('utf8'))) p.fields[k] = v;
    }
    return p;
}

// ---- sync helpers
function since(f) {
    const v = parseInt(f.last_sync_time || '0', 10);
    return isNaN(v) ? 0 : v;
}
// terms, periods and classrooms are replaced whole by the app, so any change sends the whole table
function wholeTable(list, t) {
    return list.some(r => r.updateTime > t) ? list.map(r => {
        const o = Object.assign({}, r);
        delete o.updateTime;
        return o;
    }) : [];
}

// ---- /student/* handlers: (req, res, f = fields, files, no = studentNo) -> response
const student_ = {
    studentLoginOut(req, res) {
        const s = sessionOf(req);
        if (s) delete sessions[s.sid];
        for (const code of Object.keys(authCodes)) if (s && authCodes[code] === s.no) delete authCodes[code];
        ok(res);
    },

    updateInfo(req, res, f, files, no) {
        const s = student(no);
        if (files.head_pic) {
            const id = newId('u');
            data.uploads[id] = {name: 'head.jpg', buf: files.head_pic.data};
            s.headImg = id;
        } else if (f.newPassword !== undefined || f.oldPassword !== undefined) {
            if (f.oldPassword !== s.password) return fail(res, '原密码错误');
            if (!f.newPassword) return fail(res, '新密码不能为空');
            s.password = f.newPassword;
        } else if (f.nickname !== undefined) {
            s.nickname = f.nickname;
        } else return fail(res, '没有要修改的内容');
        s.updateTime = tick();
        for (const m of data.memberships) if (m.studentNo === no) m.updateTime = s.updateTime;
        ok(res, {headImg: s.headImg, nickname: s.nickname});
    },

    syncTerm(req, res, f) {
        ok(res, {terms: wholeTable(data.terms, since(f)), last_sync_time: tick()});
    },
    syncPeriod(req, res, f) {
        ok(res, {periods: wholeTable(data.periods, since(f)), last_sync_time: tick()});
    },
    syncClassroom(req, res, f) {
        ok(res, {classrooms: wholeTable(data.classrooms, since(f)), last_sync_time: tick()});
    },

    // courses[]: changed rows or scores; updates[]: courses whose lessons or acts changed
    syncCourse(req, res, f, files, no) {
        const t = since(f);
        const courses = [], updates = [];
        for (const c of enrolled(no)) {
            if (f.term_id && c.termId !== f.term_id) continue;
            const ls = lessonsOf(c.courseId);
            const content = maxTime(ls, l => Math.max(l.updateTime, actsTime(l)));
            if (Math.max(c.updateTime, content, maxTime(ls, l => answersTime(no, l))) > t) courses.push(courseJson(no, c));
            if (content > t) updates.push({courseId: c.courseId, lastUpdateTime: courseJson(no, c).lastUpdateTime});
        }
        ok(res, {courses, updates, last_sync_time: tick()});
    },

    // lessons[]: changed rows or scores; updates[]: lessons whose acts changed (the app then asks syncAct)
    syncLesson(req, res, f, files, no) {
        const t = since(f);
        const lessons = [], updates = [];
        for (const c of enrolled(no)) {
            if (f.term_id && c.termId !== f.term_id) continue;
            for (const l of lessonsOf(c.courseId)) {
                if (Math.max(l.updateTime, answersTime(no, l)) > t) lessons.push(lessonJson(no, l));
                if (actsTime(l) > t) updates.push({lessonId: l.lessonId});
            }
        }
        ok(res, {lessons, updates, last_sync_time: tick()});
    },

    // in-class acts (act_type "2") go by last_sync_time2, before/after-class acts by last_sync_time
    syncAct(req, res, f, files, no) {
        const l = lesson(f.lesson_id);
        if (!l || !enrolled(no).some(c => c.courseId === l.courseId)) return fail(res, '没有这节课');
        const tCur = parseInt(f.last_sync_time2 || '0', 10) || 0;
        const tAb = since(f);
        const after = a => a.act_type === '2' ? tCur : tAb;
        const acts = [], answers = [];
        for (const a of actsOf(l.lessonId)) {
            if (a.updateTime > after(a)) acts.push(actJson(a));
            for (const x of answersOf(no, a.act_id)) if (x.updateTime > after(a)) answers.push(answerJson(x));
        }
        ok(res, {acts, answers, last_sync_time: tick()});
    },

    syncAnswer(req, res, f, files, no) {
        const t = since(f);
        const answers = [];
        for (const x of data.answers) {
            if (x.studentNo !== no || x.updateTime <= t) continue;
            const a = act(x.act_id), l = a && lesson(a.lesson_id), c = l && course(l.courseId);
            if (!c || (f.term_id && c.termId !== f.term_id)) continue;
            const o = {course_id: c.courseId, lesson_id: l.lessonId, act_id: a.act_id, content_id: x.content_id, gotScore: x.gotScore};
            if (x.marks !== undefined) o.marks = x.marks;
            if (x.notation !== undefined) o.notation = x.notation;
            answers.push(o);
        }
        ok(res, {answers, last_sync_time: tick()});
    },

    syncTime(req, res) {
        ok(res, {time: Date.now()});
    },

    subReaded(req, res, f, files, no) {
        let ids = [];
        try {
            ids = JSON.parse(f.act_id || '[]') || [];
        } catch (e) {
            return fail(res, 'act_id 应为 JSON 数组');
        }
        const list = data.readed[no] = data.readed[no] || [];
        for (const id of ids) if (act(id) && list.indexOf(String(id)) < 0) list.push(String(id));
        ok(res);
    },

    // multipart: act.json {"actId", "answers":[{"contentId","answer"}]} plus the image part an answer names
    answer(req, res, f, files, no) {
        let body;
        try {
            body = JSON.parse(files['act.json'] ? files['act.json'].data.toString('utf8') : f['act.json']);
        } catch (e) {
            return fail(res, '缺少 act.json');
        }
        const a = act(body.actId), l = a && lesson(a.lesson_id);
        if (!a || !enrolled(no).some(c => c.courseId === l.courseId)) return fail(res, '没有这个活动');
        if (a.status === 'AS_DISABLED') return fail(res, '活动已删除');
        const list = body.answers || [];
        for (const x of list) if (!findContent(a.act_id, x.contentId)) return fail(res, '没有这道题: ' + x.contentId);
        const now = tick();
        const scores = [];
        for (const x of list) {
            const c = findContent(a.act_id, x.contentId);
            let value = String(x.answer === undefined ? '' : x.answer);
            const part = Object.values(files).find(p => p.filename === value);
            if (part) {                                  // image answer: kept as a resource, answered by its id
                const id = newId('u');
                data.uploads[id] = {name: value, buf: part.data};
                value = id + path.extname(value);
            }
            let old = data.answers.find(y => y.studentNo === no && y.act_id === a.act_id && y.content_id === c.content_id);
            if (!old) data.answers.push(old = {studentNo: no, act_id: a.act_id, content_id: c.content_id});
            old.data = value;
            old.gotScore = c.content_type === '2' ? scoreChoice(c, value) : 0;
            delete old.marks;
            delete old.notation;
            old.updateTime = now;
            scores.push({contentId: c.content_id, answer: value, gotScore: old.gotScore});
        }
        ok(res, {answers: scores});
    },

    // ---- community
    articleCnts(req, res, f, files, no) {
        const cnts = [];
        const seen = data.seen[no] || {};
        for (const t of myTeams(no)) {
            for (const type of ['ARTICLE', 'QUESTION', 'NOTICE']) {
                const from = seen[t.teamId + '/' + type] || 0;
                const value = data.articles.filter(a => a.teamId === t.teamId && a.type === type && a.status !== 'FORBID'
                    && a.creatorNo !== no && a.createTime > from).length;
                cnts.push({teamId: t.teamId, type, value});
            }
        }
        ok(res, {cnts});
    },

    authCode(req, res, f, files, no) {
        const code = crypto.randomBytes(12).toString('hex');
        authCodes[code] = no;
        ok(res, {authCode: code, chatSvr: req.headers.host || ('127.0.0.1:' + PORT)});
    },

    syncTeam(req, res, f, files, no) {
        const t = since(f);
        const mine = myTeams(no);
        const teams = mine.filter(x => x.updateTime > t).map(x => ({termId: x.termId, teamId: x.teamId, teamName: x.teamName,
            teamImg: x.teamImg, state: x.state || 0}));
        const members = [];
        for (const m of data.memberships) {
            if (!mine.some(x => x.teamId === m.teamId) || m.updateTime <= t) continue;
            const s = student(m.studentNo);
            members.push({teamId: m.teamId, id: s.studentNo, truename: s.truename, nickname: s.nickname, headImg: s.headImg,
                clazz: s.college + '>' + s.major + '>' + s.clazz, statusId: m.statusId});
        }
        ok(res, {teams, members, last_sync_time: tick()});
    },

    // the messages of my teams after last_sync_time, oldest first, 100 at most
    chatGet(req, res, f, files, no) {
        const t = since(f);
        const mine = myTeams(no).map(x => x.teamId);
        const chats = data.chats.filter(m => mine.indexOf(m.toId) >= 0 && m.createTime > t)
            .sort((a, b) => a.createTime - b.createTime).slice(0, 100).map(chatJson);
        ok(res, {chats});
    },

    chatSave(req, res, f, files, no) {
        if (!isMember(no, f.toId)) return fail(res, '不是该小组成员');
        const type = f.type || '1';
        if (['1', '2', '3', '4', '5', '6'].indexOf(type) < 0) return fail(res, '消息类型错误');
        const m = {id: newId('M'), toId: f.toId, chatType: type, data: f.data || '', creatorId: no, status: 'NORMAL', createTime: tick()};
        if (type === '2' || type === '3') {
            const part = files.file || Object.values(files)[0];
            if (!part) return fail(res, '缺少文件');
            m.file = newId('u');
            const sent = part.filename || m.data;
            data.uploads[m.file] = {name: sent, buf: part.data};
            // stored under a name of its own: the upload id with the sent extension
            m.data = m.file + path.extname(sent);
        } else if (type === '1' && !m.data) return fail(res, '消息不能为空');
        if (f.articleId) m.articleId = f.articleId;
        data.chats.push(m);
        push(m.toId, Object.assign({code: '001'}, chatJson(m)));
        ok(res, {chatId: m.id});
    },

    chatQuash(req, res, f, files, no) {
        const m = byId(data.chats, 'id', f.chatId);
        if (!m) return fail(res, '没有这条消息');
        if (m.creatorId !== no) return fail(res, '只能撤回自己的消息');
        if (Date.now() - m.createTime > 2 * 60 * 1000) return fail(res, '超过两分钟，不能撤回');
        m.status = 'QUASH';
        push(m.toId, {code: '002', id: m.id, toId: m.toId});
        ok(res);
    },

    articleList(req, res, f, files, no) {
        const type = f.type || 'ARTICLE';
        if (!isMember(no, f.teamId)) return fail(res, '不是该小组成员');
        const seen = data.seen[no] = data.seen[no] || {};
        seen[f.teamId + '/' + type] = tick();
        let list = data.articles.filter(a => a.teamId === f.teamId && a.type === type && a.status !== 'FORBID');
        if (type === 'NOTICE') {       // notices after last_sync_time, oldest first, a page at a time
            const t = since(f);
            list = list.filter(a => a.createTime > t).sort((a, b) => a.createTime - b.createTime).slice(0, PAGE);
            return ok(res, {articles: list.map(a => articleJson(no, a))});
        }
        const kw = (f.keyword || '').trim().toLowerCase();
        if (kw) list = list.filter(a => (a.title + ' ' + (a.summary || '')).toLowerCase().indexOf(kw) >= 0);
        if (f.own === '2') list = list.filter(a => a.creatorNo === no);
        if (f.own === '3') list = list.filter(a => a.favorites.indexOf(no) >= 0);
        const j = list.map(a => articleJson(no, a));
        const key = {
            '1': a => a.praiseCnt * 2 + a.favoriteCnt * 2 + a.commentCnt, '3': a => a.praiseCnt,
            '4': a => a.favoriteCnt, '5': a => a.commentCnt
        }[f.orderKey] || (() => 0);
        j.sort((a, b) => (key(b) - key(a)) || (b.createTime - a.createTime));
        const page = Math.max(1, parseInt(f.page || '1', 10) || 1);
        ok(res, {articles: j.slice((page - 1) * PAGE, page * PAGE)});
    },

    articleDetail(req, res, f, files, no) {
        const a = byId(data.articles, 'articleId', f.articleId);
        if (!a || !isMember(no, a.teamId)) return fail(res, '没有这篇文章');
        ok(res, {article: articleJson(no, a)});
    },

    // the comments under an article, or the replies under a comment; an accepted answer comes first
    articleComment(req, res, f, files, no) {
        const root = rootArticle(f.articleId);
        if (!root || !isMember(no, root.teamId)) return fail(res, '没有这篇文章');
        const list = data.comments.filter(c => c.pId === f.articleId && c.status !== 'FORBID')
            .sort((a, b) => ((b.elite ? 1 : 0) - (a.elite ? 1 : 0)) || (a.createTime - b.createTime));
        const page = Math.max(1, parseInt(f.page || '1', 10) || 1);
        ok(res, {comments: list.slice((page - 1) * PAGE, page * PAGE).map(c => commentJson(no, c))});
    },

    articleOpt(req, res, f, files, no) {
        const a = byId(data.articles, 'articleId', f.articleId);
        const c = a ? null : byId(data.comments, 'id', f.articleId);
        const root = a || (c && rootArticle(c.id));
        if (!root || !isMember(no, root.teamId)) return fail(res, '没有这篇文章');
        const add = (list) => {
            if (list.indexOf(no) >= 0) return false;
            list.push(no);
            return true;
        };
        switch (f.optType) {
            case 'favorite':
                if (!a) return fail(res, '只能收藏文章或提问');
                add(a.favorites);
                break;
            case 'unfavorite':
                if (!a) return fail(res, '只能收藏文章或提问');
                a.favorites = a.favorites.filter(x => x !== no);
                break;
            case 'praise':
                if (a) {
                    if (!add(a.praises)) return fail(res, '已经赞过');
                } else {
                    if (c.praises.indexOf(no) >= 0 || c.criticizes.indexOf(no) >= 0) return fail(res, '已经顶或踩过');
                    c.praises.push(no);
                }
                break;
            case 'criticize':
                if (!c) return fail(res, '只能踩评论');
                if (c.praises.indexOf(no) >= 0 || c.criticizes.indexOf(no) >= 0) return fail(res, '已经顶或踩过');
                c.criticizes.push(no);
                break;
            case 'forbid':               // delete: own article, own comment, or a comment under one's own article
                if (a) {
                    if (a.creatorNo !== no) return fail(res, '只能删除自己发布的内容');
                    a.status = 'FORBID';
                } else {
                    if (c.creatorNo !== no && root.creatorNo !== no) return fail(res, '只能删除自己发布的内容');
                    c.status = 'FORBID';
                }
                (a || c).updateTime = tick();
                break;
            case 'elite':                // accept an answer: closes the question
                if (!c || root.type !== 'QUESTION') return fail(res, '只能采纳提问的回复');
                if (root.creatorNo !== no) return fail(res, '只有提问者可以采纳');
                if (root.status === 'CLOSED') return fail(res, '提问已关闭');
                c.elite = true;
                root.status = 'CLOSED';
                root.updateTime = c.updateTime = tick();
                break;
            default:
                return fail(res, '未知操作: ' + f.optType);
        }
        ok(res);
    },

    // pId: a comment on an article/question or a reply to a comment; otherwise a new article or question
    articleSave(req, res, f, files, no) {
        if (f.pId) {
            const root = rootArticle(f.pId);
            if (!root || !isMember(no, root.teamId)) return fail(res, '没有这篇文章');
            if (!f.txt || !f.txt.trim()) return fail(res, '内容不能为空');
            const c = {id: newId('K'), pId: f.pId, creatorNo: no, data: f.txt, praises: [], criticizes: [], status: 'NORMAL',
                createTime: tick()};
            c.updateTime = c.createTime;
            data.comments.push(c);
            return ok(res, {articleId: c.id, comment: commentJson(no, c)});
        }
        if (!isMember(no, f.teamId)) return fail(res, '不是该小组成员');
        const type = f.type === 'QUESTION' ? 'QUESTION' : f.type === 'ARTICLE' ? 'ARTICLE' : null;
        if (!type) return fail(res, '类型错误');
        if (!f.title || !f.title.trim()) return fail(res, '标题不能为空');
        const a = {articleId: newId('R'), teamId: f.teamId, type, title: f.title, summary: f.summary || '', creatorNo: no,
            labels: (f.labels || '').split(',').filter(Boolean), praises: [], favorites: [], status: 'NORMAL', createTime: tick()};
        a.updateTime = a.createTime;
        const part = files.file || Object.values(files)[0];
        if (part) {
            a.dataResourceId = newId('u');
            data.uploads[a.dataResourceId] = {name: 'article.html', buf: part.data};
        }
        data.articles.push(a);
        ok(res, {articleId: a.articleId});
    },

    syncLabels(req, res, f, files, no) {
        const t = team(f.teamId);
        if (!t || !isMember(no, t.teamId)) return fail(res, '不是该小组成员');
        const root = (data.labels || []).find(l => l.id === t.labelId);
        ok(res, {label: root || {id: '', title: t.teamName, subs: []}});
    }
};

// ---- HTTP
function login(req, res, f) {
    const s = student(f.studentNo);
    if (!s || s.password !== f.password) return json(res, {code: -2, msg: '用户名或密码错误'});
    const sid = crypto.randomBytes(16).toString('hex');
    sessions[sid] = s.studentNo;
    json(res, {
        code: 0, id: s.studentNo, truename: s.truename, nickname: s.nickname, gender: s.gender, headImg: s.headImg,
        COLLEGE: s.college, MAJOR: s.major, clazz: s.clazz, community: true
    }, {'Set-Cookie': 'JSESSIONID=' + sid + '; Path=/; HttpOnly'});
}

function xml(s) {
    return String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');
}
function versionXml(req, res) {
    const vs = (data.versions || []).slice().sort((a, b) => a.code - b.code);
    const max = vs.length ? vs[vs.length - 1].versionName : '';
    let out = '<?xml version="1.0" encoding="utf-8"?>\n<update><maxName>' + xml(max) + '</maxName><url>http://'
        + xml(req.headers.host || '127.0.0.1:' + PORT) + '/iat.apk</url>';
    for (const v of vs) {
        out += '<info><code>' + v.code + '</code><versionName>' + xml(v.versionName) + '</versionName><type>' + xml(v.type)
            + '</type>' + (v.contents || []).map(c => '<content>' + xml(c) + '</content>').join('') + '</info>';
    }
    out += '</update>\n';
    const body = Buffer.from(out, 'utf8');
    res.writeHead(200, {'Content-Type': 'text/xml; charset=utf-8', 'Content-Length': body.length});
    res.end(body);
}

// test / person control: a summary of the data, marking an answer, dropping every session
const control = {
    state(req, res) {
        ok(res, {
            students: data.students.length, courses: data.courses.length, lessons: data.lessons.length, acts: data.acts.length,
            answers: data.answers.length, teams: data.teams.length, chats: data.chats.length, articles: data.articles.length,
            comments: data.comments.length, uploads: Object.keys(data.uploads).length, sessions: Object.keys(sessions).length,
            sockets: Object.values(sockets).reduce((n, s) => n + s.size, 0), readed: data.readed
        });
    },
    mark(req, res, f) {             // studentNo, actId, contentId, gotScore[, marks, notation]
        const x = data.answers.find(y => y.studentNo === f.studentNo && y.act_id === f.actId
            && y.content_id === (f.contentId || (act(f.actId) || {}).content_id));
        if (!x) return fail(res, '没有这个答案');
        x.gotScore = parseInt(f.gotScore || '0', 10) || 0;
        if (f.marks !== undefined) x.marks = f.marks;
        if (f.notation !== undefined) x.notation = f.notation;
        x.updateTime = tick();
        ok(res, {answer: answerJson(x)});
    },
    // a teacher posts a notice to a team (teamId,title,data[,teacher])
    notice(req, res, f) {
        if (!team(f.teamId)) return fail(res, 'no such team');
        const a = {articleId: newId('R'), teamId: f.teamId, type: 'NOTICE', title: f.title || '', objectInfo: f.data || '',
            creatorNo: f.teacher || 'T001', labels: [], praises: [], favorites: [], status: 'NORMAL', createTime: tick()};
        a.updateTime = a.createTime;
        data.articles.push(a);
        ok(res, {articleId: a.articleId});
    },
    // another student's app makes a /student/<call> request (no files), e.g. chatSave or articleSave
    as(req, res, f) {
        if (!student(f.studentNo) || !student_.hasOwnProperty(f.call)) return fail(res, 'no such student or call');
        return student_[f.call](req, res, f, {}, f.studentNo);
    },
    expire(req, res) {
        for (const k of Object.keys(sessions)) delete sessions[k];
        ok(res);
    },
    password(req, res, f) {         // studentNo, password: changed elsewhere (another device, the school's admin)
        const s = student(f.studentNo);
        if (!s) return fail(res, '没有这个学生');
        s.password = f.password;
        ok(res);
    }
};

async function handle(req, res) {
    const url = new URL(req.url, 'http://localhost');
    const p = url.pathname;
    if (p === '/version.xml') return versionXml(req, res);
    if (p === '/iat.apk') return sendResource(res, 'iat');
    if (p === '/control/control/img') return sendResource(res, url.searchParams.get('dataResourceId'));
    if (p === '/control/control/chatFile') {
        const m = byId(data.chats, 'id', url.searchParams.get('chatId'));
        return m && m.file ? sendResource(res, m.file) : notFound(res);
    }
    const f = await params(req, url);
    if (p.startsWith('/_control/') && control.hasOwnProperty(p.slice(10))) return control[p.slice(10)](req, res, f.fields);
    if (!p.startsWith('/student/')) return notFound(res);
    const name = p.slice(9);
    if (name === 'login') return login(req, res, f.fields);
    const h = student_.hasOwnProperty(name) && student_[name];
    if (!h) return notFound(res);
    const s = sessionOf(req);
    if (!s) return json(res, {code: -9, msg: '请重新登录'});
    return h(req, res, f.fields, f.files, s.no);
}

load();
module.exports.data = data;

const server = http.createServer((req, res) => {
    handle(req, res).catch(e => {
        console.error(e);
        if (!res.headersSent) json(res, {code: -1, msg: String(e.message || e)});
    }).finally(() => {
        if (!process.env.QUIET) console.log(req.method, req.url, '->', res.statusCode);
    });
});

// chat WebSocket: ws://<chatSvr>/comm/<authCode>; "1" is the heartbeat
const wss = new WebSocketServer({noServer: true});
server.on('upgrade', (req, socket, head) => {
    const m = /^\/comm\/([^/?]+)/.exec(req.url);
    const no = m && authCodes[m[1]];
    if (!no) {
        socket.write('HTTP/1.1 401 Unauthorized\r\nConnection: close\r\n\r\n');
        return socket.destroy();
    }
    wss.handleUpgrade(req, socket, head, ws => {
        const set = sockets[no] = sockets[no] || new Set();
        set.add(ws);
        ws.on('message', msg => {
            if (msg.toString() === '1') ws.send(JSON.stringify({code: '000', result: '0'}));
        });
        ws.on('close', () => set.delete(ws));
        ws.on('error', () => set.delete(ws));
    });
});

server.listen(PORT, () => {
    console.log('school server stand-in on http://127.0.0.1:' + PORT + ' (chat ws://127.0.0.1:' + PORT + '/comm/<authCode>)');
    if (fs.existsSync(__dirname + '/classroom.js')) require('./classroom.js').start(PORT + 1, seed);
});
